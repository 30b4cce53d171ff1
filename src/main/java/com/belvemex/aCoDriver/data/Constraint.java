package com.belvemex.aCoDriver.data;

/**
 * One constraint parsed from "type,value", where type is a ConstraintsType ordinal; constraints
 * are separated by ";".
 */
public class Constraint {
	private static final String ConstraintDataDelimiter = ",";
	public static final String ConstraintsDelimiter = ";";

	public enum ConstraintsType {
		// !!! O R D E R of the enums is important. Place new items at the
		// END !!!
		DIRECTION, // Abbiegerichtung
		DISTANCE, // the plain distance towards sign
		WET, // Fahrbahn ist nass
		SNOW, // Fahrbahn ist verschneit
		VEHICLE, // Fahrzeugart angegeben
		TIME, // Tageszeit angegeben
		ZONE, // Regelung gilt sowohl vom als auch nach dem Sign
		UNKNOWN, // unknown constraints
		VALID_FOR,
		VALID_AFTER
	}

	public static final String VALUE_FOR = "FOR";
	public static final String VALUE_AFTER = "AFTER";

	public enum DirectionValue {
		// !!! O R D E R of the enums is important. Place new items at the
		// END !!!
		LEFT, RIGHT
	}

	public enum VehicleValue {
		// !!! O R D E R of the enums is important. Place new items at the
		// END !!!
		// Note the id's are powers of 2
		CAR(1), CAR_TRAILER(2), TRUCK(4), TRUCK_TRAILER(8), HGV(16), BUS(32), BIKE(
				64), AGRO(128);

		private final int id;

		VehicleValue(int id) {
			this.id = id;
		}

		public int getValue() {
			return id;
		}
	}

	public final ConstraintsType type;
	// this value variable contains a number represented as String (e.g. "40")
	public final String value;

	/**
	 * Throws on an empty type, non-numeric type, or an ordinal out of range.
	 */
	public Constraint(String constraintPartString) {
		String[] constraintParts = constraintPartString.split(ConstraintDataDelimiter);
		if (constraintParts[0].length() == 0) {
			throw new RuntimeException("constraintPartString must not be empty");
		}
		ConstraintsType type = ConstraintsType.values()[Integer.parseInt(constraintParts[0])];
		String value;
		// if no value given set to ""
		if (constraintParts.length < 2) {
			value = "";
		} else {
			value = constraintParts[1].trim();
		}

		// DISTANCE is refined by keyword, e.g. "2,AFTER 200" gives VALID_AFTER with "200"; AFTER
		// is checked before FOR.
		if (type != ConstraintsType.DISTANCE) {
			this.value = value;
			this.type = type;
		} else if (value.contains(Constraint.VALUE_AFTER)) {
			this.value = value.substring(value.indexOf(Constraint.VALUE_AFTER)
					+ Constraint.VALUE_AFTER.length()).trim();
			this.type = ConstraintsType.VALID_AFTER;
		} else if (value.contains(Constraint.VALUE_FOR)) {
			this.value = value.substring(value.indexOf(Constraint.VALUE_FOR)
					+ Constraint.VALUE_FOR.length()).trim();
			this.type = ConstraintsType.VALID_FOR;
		} else {
			this.value = value;
			this.type = ConstraintsType.DISTANCE;
		}
	}
}
