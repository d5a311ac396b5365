/*
 * Holds three KDS timeout thresholds in minutes, with value equality and a rule check. The
 * constructor accepts any numbers, so callers rely on isValid to check them.
 */
package com.selvero.xyxpos.core.kds;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class KdsTimeoutSettings {
	public final int aboutToTimeoutMinutes;
	public final int timeoutMinutes;
	public final int seriousTimeoutMinutes;

	public KdsTimeoutSettings() {
		// Defaults are 20, 30 and 40 minutes, which pass isValid.
		this(20, 30, 40);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof KdsTimeoutSettings)) {
			return false;
		}
		KdsTimeoutSettings kdsTimeoutSettings = (KdsTimeoutSettings) obj;
		if (this.aboutToTimeoutMinutes != kdsTimeoutSettings.aboutToTimeoutMinutes) {
			return false;
		}
		if (this.timeoutMinutes != kdsTimeoutSettings.timeoutMinutes) {
			return false;
		}
		return this.seriousTimeoutMinutes == kdsTimeoutSettings.seriousTimeoutMinutes;
	}

	@Override
	public final int hashCode() {
		// Folds the three fields in declaration order, consistent with equals.
		return Integer.hashCode(this.seriousTimeoutMinutes) + Anchor$$ExternalSyntheticOutline0.m(this.timeoutMinutes, Integer.hashCode(this.aboutToTimeoutMinutes) * 31, 31);
	}

	public final boolean isValid() {
		// Thresholds must rise strictly from a positive start: 20, 30, 40 passes, while 20, 20, 40
		// or 0, 10, 20 fails.
		return this.aboutToTimeoutMinutes > 0 && this.aboutToTimeoutMinutes < this.timeoutMinutes && this.timeoutMinutes < this.seriousTimeoutMinutes;
	}

	@Override
	public final String toString() {
		return Anchor$$ExternalSyntheticOutline0.m(Anchor$$ExternalSyntheticOutline0.m(this.aboutToTimeoutMinutes, this.timeoutMinutes, "KdsTimeoutSettings(aboutToTimeoutMinutes=", ", timeoutMinutes=", ", seriousTimeoutMinutes="), this.seriousTimeoutMinutes, ")");
	}

	/**
	 * No range checks are done here, so a value like (30, 20, 10) is stored as given and only
	 * isValid rejects it.
	 */
	public KdsTimeoutSettings(int aboutToTimeoutMinutes, int timeoutMinutes, int seriousTimeoutMinutes) {
		this.aboutToTimeoutMinutes = aboutToTimeoutMinutes;
		this.timeoutMinutes = timeoutMinutes;
		this.seriousTimeoutMinutes = seriousTimeoutMinutes;
	}
}
