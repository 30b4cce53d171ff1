/*
 * Position conversion for DatabaseManager: longitude/latitude (ETRS89) to and
 * from EPSG:3035, the Lambert azimuthal equal-area projection for Europe
 * (centre 52 N 10 E, false easting 4321000 m, false northing 3210000 m, GRS80
 * ellipsoid). Ellipsoidal oblique-aspect formulas with the authalic latitude.
 *
 * Both calls convert a float[2] in place: index 0 holds longitude or easting,
 * index 1 latitude or northing. The math is done in double; only the results
 * are stored as float.
 */
#include <jni.h>
#include <math.h>

#define A_AXIS 6378137.0
#define INV_FLATTENING 298.257222101
#define LAT0_DEG 52.0
#define LON0_DEG 10.0
#define FALSE_EASTING 4321000.0
#define FALSE_NORTHING 3210000.0

static const double DEG = M_PI / 180.0;

static int initialized = 0;
static double e, e2;          /* eccentricity and its square */
static double qp;             /* q at the pole */
static double rq;             /* radius of the authalic sphere */
static double sinb1, cosb1;   /* authalic latitude of the origin */
static double d;              /* scale correction of the origin */
static double c2, c4, c6;     /* series from authalic to geodetic latitude */

/* q(phi) as in the equal-area formulas */
static double q_of(double sinphi)
{
    double es = e * sinphi;
    return (1.0 - e2) * (sinphi / (1.0 - es * es)
                         - (1.0 / (2.0 * e)) * log((1.0 - es) / (1.0 + es)));
}

static void init_constants(void)
{
    double f = 1.0 / INV_FLATTENING;
    double phi0 = LAT0_DEG * DEG;
    double sinphi0 = sin(phi0);
    double q1, b1, e4, e6;

    if (initialized)
        return;
    e2 = f * (2.0 - f);
    e = sqrt(e2);
    qp = q_of(1.0);
    rq = A_AXIS * sqrt(qp / 2.0);
    q1 = q_of(sinphi0);
    b1 = asin(q1 / qp);
    sinb1 = sin(b1);
    cosb1 = cos(b1);
    d = A_AXIS * cos(phi0) / (sqrt(1.0 - e2 * sinphi0 * sinphi0) * rq * cosb1);
    e4 = e2 * e2;
    e6 = e4 * e2;
    c2 = e2 / 3.0 + 31.0 * e4 / 180.0 + 517.0 * e6 / 5040.0;
    c4 = 23.0 * e4 / 360.0 + 251.0 * e6 / 3780.0;
    c6 = 761.0 * e6 / 45360.0;
    initialized = 1;
}

static void forward(double lon_deg, double lat_deg, double *x, double *y)
{
    double lam = (lon_deg - LON0_DEG) * DEG;
    double q = q_of(sin(lat_deg * DEG));
    double r = q / qp, beta, sinb, cosb, den, b;

    if (r > 1.0) r = 1.0;
    if (r < -1.0) r = -1.0;
    beta = asin(r);
    sinb = sin(beta);
    cosb = cos(beta);
    den = 1.0 + sinb1 * sinb + cosb1 * cosb * cos(lam);
    if (den < 1e-15) {        /* antipode of the centre: not projectable */
        *x = NAN;
        *y = NAN;
        return;
    }
    b = rq * sqrt(2.0 / den);
    *x = FALSE_EASTING + b * d * cosb * sin(lam);
    *y = FALSE_NORTHING + (b / d) * (cosb1 * sinb - sinb1 * cosb * cos(lam));
}

static void inverse(double easting, double northing, double *lon_deg, double *lat_deg)
{
    double x = easting - FALSE_EASTING;
    double y = northing - FALSE_NORTHING;
    double xd = x / d, yd = y * d;
    double rho = sqrt(xd * xd + yd * yd);
    double s, ce, sce, cce, sb, beta, lam, phi;

    if (rho < 1e-9) {
        *lon_deg = LON0_DEG;
        *lat_deg = LAT0_DEG;
        return;
    }
    s = rho / (2.0 * rq);
    if (s > 1.0) s = 1.0;
    ce = 2.0 * asin(s);
    sce = sin(ce);
    cce = cos(ce);
    sb = cce * sinb1 + yd * sce * cosb1 / rho;
    if (sb > 1.0) sb = 1.0;
    if (sb < -1.0) sb = -1.0;
    beta = asin(sb);
    lam = atan2(x * sce, d * rho * cosb1 * cce - d * d * y * sinb1 * sce);
    phi = beta + c2 * sin(2.0 * beta) + c4 * sin(4.0 * beta) + c6 * sin(6.0 * beta);
    *lon_deg = LON0_DEG + lam / DEG;
    *lat_deg = phi / DEG;
}

JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_data_DatabaseManager_nativeInit(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    init_constants();
}

/* in: [0] longitude, [1] latitude (degrees); out: [0] easting, [1] northing (metres) */
JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_data_DatabaseManager_nativeGetCartesianPositionFromPolar(
        JNIEnv *env, jclass cls, jfloatArray polar)
{
    jfloat v[2];
    double x, y;

    (void) cls;
    if (polar == NULL || (*env)->GetArrayLength(env, polar) < 2)
        return;
    init_constants();
    (*env)->GetFloatArrayRegion(env, polar, 0, 2, v);
    forward(v[0], v[1], &x, &y);
    v[0] = (jfloat) x;
    v[1] = (jfloat) y;
    (*env)->SetFloatArrayRegion(env, polar, 0, 2, v);
}

/* in: [0] easting, [1] northing (metres); out: [0] longitude, [1] latitude (degrees) */
JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_data_DatabaseManager_nativeGetPolarFromCartesianPosition(
        JNIEnv *env, jclass cls, jfloatArray cartesian)
{
    jfloat v[2];
    double lon, lat;

    (void) cls;
    if (cartesian == NULL || (*env)->GetArrayLength(env, cartesian) < 2)
        return;
    init_constants();
    (*env)->GetFloatArrayRegion(env, cartesian, 0, 2, v);
    inverse(v[0], v[1], &lon, &lat);
    v[0] = (jfloat) lon;
    v[1] = (jfloat) lat;
    (*env)->SetFloatArrayRegion(env, cartesian, 0, 2, v);
}
