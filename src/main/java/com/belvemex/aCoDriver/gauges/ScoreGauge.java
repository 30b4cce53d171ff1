/*
 * Adds up the Score of each challenge event and shows the running total. The addition runs inside
 * a posted Runnable, so the total is changed only on the UI thread.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.ChallengeEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;

public class ScoreGauge extends Gauge {

	/**
	 * The running total starts at zero and is never reset in this class.
	 */
	private int score = 0;

	public ScoreGauge(Context context) {
		super(context);
	}

	public ScoreGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void Init() {
		this.eventType = ChallengeEventArgs.class;
		this.type = GaugeType.Score;
		// Every score counts, however close it comes after the last one.
		this.minimumTimeBetweenUpdates = 0;
		SetDescription(getContext().getString(R.string.score));
	}

	@Override
	public boolean onEvent(final EventArgs e) {
		return super.onEvent(e) ? true : post(new Runnable() {

			@Override
			public void run() {
				int score = ((ChallengeEventArgs) e).Score;

				// Scores 10 and then 5 give a total of 15, shown as "15".
				ScoreGauge.this.score += score;
				ScoreGauge.this.SetValue(String.format("%d",
						ScoreGauge.this.score));
			}
		});
	}

}
