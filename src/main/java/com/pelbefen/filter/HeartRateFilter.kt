/*
 * Estimates heart rate from an audio stream and switches to ECG QRS intervals when the summed ECG
 * quality is high enough. processSample buffers every sample. Each time the sliding window
 * completes, it downsamples the audio window, takes its log-energy Hilbert envelope and smooths it
 * with an IIR filter. It then autocorrelates the result and converts the strongest lag peak to
 * beats per minute. Recent audio estimates pass a consistency filter, while the ECG rate is the
 * median of the last seven QRS intervals. Out-of-range results are reported as invalid.
 */
package com.pelbefen.filter

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sqrt

class HeartRateFilter {
	/**
	 * History of PCG estimates, including -1.0 failures, used by the consistency filter and
	 * quality check; capacity comes from Constants.
	 */
	private val recentHeartRates = LimitedQueue<Double>(Constants.NUMBER_RECENT_HEART_RATES)
	private var lenRecentHeartRates = 0
	private var lastHeartRatePCG: Double = 0.0
	private var mostRecentHeartRatePCG: Double = 0.0
	/**
	 * Counts samples toward the next analysis window; processSample slides it back after each
	 * window.
	 */
	private var windowPointer = 0
	/**
	 * Holds the last 2^14 = 16384 audio samples, the full input to updateHeartRatePcg.
	 */
	private val pcgBuffer: LimitedQueue<Double> = LimitedQueue(PCG_WINDOW_LEN_POWER_2)
	/**
	 * Counts ECG samples since the previous QRS detection; it only advances when processECG is
	 * true.
	 */
	private var samplesSinceLastQRSDetection = 0
	private val ecgBuffer = LimitedQueue<Double>(ECG_WINDOW_LEN)
	/**
	 * Last seven QRS-based rates; an ECG rate is only produced once all seven are present.
	 */
	private val ecgHeartRateBuffer = LimitedQueue<Double>(QRS_COMPLEX_SIZE)
	private var displayedHeartRate: Double = 0.0

	//ECG Signal Quality
	private val ecgSignalQualityBuffer = LimitedQueue<Double>(4)
	private var mostRecentECGSignalQuality = 0.0
	/**
	 * Compared with the sum of four window quality values, so ECG is chosen when they average at
	 * least 0.55 times ECG_WINDOW_LEN.
	 */
	private var ecgSignalQualityThreshold = 2.2*ECG_WINDOW_LEN
	private var hrSignalQualityIsGood = false // this is the PCG SQI

	/**
	 * Clears buffers and counters so the next window starts from empty history;
	 * mostRecentHeartRatePCG, mostRecentECGSignalQuality and hrSignalQualityIsGood keep their
	 * values.
	 */
	fun reset(){
		windowPointer = 0
		lenRecentHeartRates = 0
		lastHeartRatePCG = 0.0

		pcgBuffer.clear()
		recentHeartRates.clear()
		samplesSinceLastQRSDetection = 0
		ecgBuffer.clear()
		ecgHeartRateBuffer.clear()
		displayedHeartRate = 0.0
		//ECG Signal Quality
		ecgSignalQualityBuffer.clear()
	}

	/**
	 * Takes one audio sample per call plus optional ECG data and returns (true, rate) or (false,
	 * -1.0). The rate only changes when a window completes; between windows the last displayed
	 * value is returned again. The PCG analysis reads 16384 buffered samples, so pcgBuffer must
	 * already be that full when the first window completes.
	 */
	fun processSample(
		audioSampleValue: Double,
		ecgSampleValue: Double,
		processECG: Boolean,
		rawSignalQualityValue: Double,
		processSignalQuality: Boolean,
		qrsDetected: Boolean,
		windowLen: Int,
		windowSlideLen: Int,
	): Pair<Boolean, Double> {
		pcgBuffer.add(audioSampleValue)

		if(processECG) {
			ecgBuffer.add(ecgSampleValue)
			samplesSinceLastQRSDetection++
		}

		if (processSignalQuality){
			mostRecentECGSignalQuality = rawSignalQualityValue
		}

		// The rate comes from the gap since the previous detection: at 500 samples per second, 400
		// samples gives 500*60/400 = 75 bpm.
		if (qrsDetected) {
			//# Assuming 500 Hz sample rate for ecg get the heart rate
			val hr = (Constants.SAMPLING_RATE_ECG * 60.0) / samplesSinceLastQRSDetection
			ecgHeartRateBuffer.add(hr)
			samplesSinceLastQRSDetection = 0
		}

		// Fires when the counter reaches windowLen; stepping back by windowSlideLen makes later
		// windows fire every windowSlideLen samples. For example, windowLen 16384 with slide 2048
		// fires at samples 16384, 18432, 20480 and so on.
		if (++windowPointer == windowLen) {
			windowPointer -= windowSlideLen

			val pcgArray = pcgBuffer.toDoubleArray()
			// The snapshot is taken before the new estimate is appended, so the middle layer and
			// quality check see the history without this window's value.
			val recentHrArray = recentHeartRates.toDoubleArray()
			mostRecentHeartRatePCG = updateHeartRatePcg(pcgArray, PCG_WINDOW_LEN)

			lenRecentHeartRates = updateRecentHeartRates(mostRecentHeartRatePCG)

			lastHeartRatePCG = heartRateMiddleLayer(recentHrArray)
			hrSignalQualityIsGood = hrSignalQualityChecker(recentHrArray)

			// The quality used is whatever was last reported, even if no new value arrived since
			// the previous window.
			ecgSignalQualityBuffer.add(mostRecentECGSignalQuality)

			val lastHeartRateECG = when {
				// Stays 0.0 until seven QRS rates exist; if ECG is selected, the range check below
				// turns that into an invalid result.
				ecgHeartRateBuffer.isFull -> ecgHeartRateBuffer.median().toShortClampedDouble()
				else -> 0.0
			}

			val sqiSumECG = ecgSignalQualityBuffer.sum()

			displayedHeartRate = when {
				// Until four windows are buffered the sum covers fewer values, so early windows
				// favour the PCG estimate.
				sqiSumECG >= ecgSignalQualityThreshold -> lastHeartRateECG
				else -> lastHeartRatePCG
			}
		}

		// Rates below 30 or above 250 bpm, including the -1.0 and 0.0 placeholders, map to (false,
		// -1.0).
		return when(displayedHeartRate){
			!in MIN_HEART_RATE..MAX_HEART_RATE -> Pair(false, -1.0)
			else -> Pair(true, displayedHeartRate)
		}
	}

	/**
	 * Builds the analytic signal by weighting the spectrum with h: DC and the middle bin are kept,
	 * the lower half is doubled and the upper half is zeroed. It inverse transforms the result,
	 * scales it by 1/n and returns each sample's magnitude. Only the first n = 2^log2n entries of
	 * x are read, so x needs at least that many.
	 */
	private fun instantaneousAmplitude(x: DoubleArray, log2n: Int): DoubleArray {
		val n = 2.0.pow(log2n).toInt()
		val h = DoubleArray(n)
		val X = Array(n) { ComplexNumber(0.0, 0.0) }
		val envelope = DoubleArray(x.size)

		for (i in 0 until n) {
			X[i] = ComplexNumber(x[i], 0.0)
			h[i] = if (i == 0) 1.0 else if (i == n / 2) 1.0 else if (i < n / 2) 2.0 else 0.0
		}

		var fft_X = FFT.perform(X)

		for (i in 0 until n) {
			fft_X[i] = ComplexNumber(h[i] * fft_X[i].real, h[i] * fft_X[i].imaginary)
		}
		val ifft_X = FFT.inverse(fft_X)

		val gain: Double = (1f / n).toDouble()
		for (i in 0 until n) {
			ifft_X[i] = ComplexNumber(gain * ifft_X[i].real, gain * ifft_X[i].imaginary)
			envelope[i] = sqrt(ifft_X[i].real * ifft_X[i].real + ifft_X[i].imaginary * ifft_X[i].imaginary)
		}
		return envelope
	}

	/**
	 * Normalizes to peak magnitude 1 and maps each value v to -v²·ln(v²+0.001). It then takes the
	 * Hilbert envelope and runs the same second-order IIR twice in a row. Example: v = 0.5 gives
	 * -0.25·ln(0.251) ≈ 0.35, while v = 1 gives about -0.001, so values near full scale contribute
	 * almost nothing.
	 */
	private fun envelope(
		unfilteredSignal: DoubleArray,
		A: DoubleArray,
		B: DoubleArray,
		log2n: Int,
		lenSignal: Int,
	): DoubleArray {
		val n = 2.0.pow(log2n).toInt()
		val normalizedSignal = DoubleArray(n)
		var maxVal = abs(unfilteredSignal[0])
		var filteredSignal = DoubleArray(lenSignal)

		// Calculate the max absolute value.
		for (i in 0 until n) {
			if (abs(unfilteredSignal[i]) > maxVal) {
				maxVal = abs(unfilteredSignal[i])
			}
		}

		// Normalize x
		for (i in 0 until n) {
			normalizedSignal[i] = unfilteredSignal[i] / maxVal
		}

		// Apply log-energy entropy as a feature
		for (i in 0 until n) {
			filteredSignal[i] = -normalizedSignal[i] * normalizedSignal[i] * (
				ln(
				normalizedSignal[i] * normalizedSignal[i] + 1e-3
				)
				)
			normalizedSignal[i] = filteredSignal[i]
		}

		// Apply hilbert transform
		var envelope = instantaneousAmplitude(normalizedSignal, log2n)

		// Apply the IIR filter to the input data while taking into account previous filter outputs.

		// First IIR filtering pass
		for (i in 0 until A.size) {
			// The loop below overwrites index 2, so indices 0 and 1 stay zero through both passes
			// as the filter's starting state.
			filteredSignal[i] = 0.0
		}
		for (i in 2 until n) {
			filteredSignal[i] = B[0] * envelope[i] + B[1] * envelope[i - 1] + B[2] * envelope[i - 2] -
				A[1] * filteredSignal[i - 1] - A[2] * filteredSignal[i - 2]
		}

		// Second IIR filtering pass over the output of the first one
		for (i in 0 until n) {
			// The first pass's output becomes the second pass's input; filteredSignal is then
			// overwritten in place, which works because each step only reads earlier outputs.
			envelope[i] = filteredSignal[i]
		}
		for (i in 2 until n) {
			filteredSignal[i] = B[0] * envelope[i] + B[1] * envelope[i - 1] + B[2] * envelope[i - 2] -
				A[1] * filteredSignal[i - 1] - A[2] * filteredSignal[i - 2]
		}

		return filteredSignal
	}

	/**
	 * Keeps every k-th sample from index 0 and drops any remainder: 16384 samples with k = 16 give
	 * 1024.
	 */
	private fun downsample(x: DoubleArray, k: Int): DoubleArray{
		val y = DoubleArray(x.size / k)
		for (i in y.indices){
			y[i] = x[i * k]
		}
		return y
	}

	/**
	 * Drops the first lenTransient envelope samples, removes the mean and computes the raw
	 * autocorrelation at every lag, normalized so lag 0 is 1. With lenEnvelope 1024 and
	 * lenTransient 100, lags 0 to 923 are filled and the last 100 entries are 0. Lag k means k
	 * downsampled samples.
	 */
	private fun autoCorrelation(x: DoubleArray, lenEnvelope: Int, lenTransient: Int, outputSize: Int): DoubleArray {
		val envelope = DoubleArray(outputSize)
		val lenEnvelopeTrimmed = lenEnvelope - lenTransient
		val xTrimmed = DoubleArray(lenEnvelopeTrimmed)
		val unnormalizedCorrelation = DoubleArray(lenEnvelopeTrimmed)
		var meanVal = 0.0

		// Calculate the mean value, subtract out the dc offset
		for (i in lenTransient until lenEnvelope) {
			meanVal += x[i]
		}
		// Stored negated so the next loop can add it.
		meanVal = -meanVal / lenEnvelopeTrimmed.toDouble()

		// Subtract the mean from x; remove the transient portion from x
		for (i in lenTransient until lenEnvelope) {
			xTrimmed[i - lenTransient] = x[i] + meanVal
		}
		for (lag in 0 until lenEnvelopeTrimmed) {
			unnormalizedCorrelation[lag] = 0.0
			for (i in 0 until lenEnvelopeTrimmed - lag) {
				unnormalizedCorrelation[lag] += xTrimmed[i] * xTrimmed[i + lag]
			}
		}

		// Normalize by the first correlation value
		val correlation = unnormalizedCorrelation[0]
		for (i in 0 until lenEnvelopeTrimmed) {
			envelope[i] = unnormalizedCorrelation[i] / correlation
		}

		// Fill the rest of the envelope array with 0's
		for (i in lenEnvelopeTrimmed until lenEnvelope) {
			envelope[i] = 0.0
		}
		return envelope
	}

	/**
	 * Finds local maxima, meaning a rise followed by a step below 1e-9, whose height exceeds ymin
	 * + threshold × (ymax − ymin). Returns the tallest one's index, or -1 if there is none. With
	 * threshold 0.525 on values spanning -0.4 to 1, the cutoff is -0.4 + 0.525 × 1.4 = 0.335.
	 */
	private fun peakIndex(y: DoubleArray, lenY: Int,  threshold: Double, minDist: Double): Int {
		val lenDiff = lenY - 1
		val peaks = IntArray(lenDiff)
		val diffSignal = DoubleArray(lenDiff)
		var ymin = y[0]
		var ymax = ymin

		// Calculate the max and min value
		for (i in 0 until lenY) {
			if (y[i] < ymin) {
				ymin = y[i]
			}
			if (y[i] > ymax) {
				ymax = y[i]
			}
		}

		// Snap to local maximums. Scaled to the range of the signal.
		val minPeakVal = (ymax - ymin) * threshold + ymin

		// Find the local maximums
		for (i in 0 until lenDiff) {
			diffSignal[i] = y[i + 1] - y[i]
		}
		val diffNeg = lenY - 2
		var maskInd = 0

		for (i in 0 until diffNeg) {
			// Peaks are recorded at i + 1, so index 0, the lag-0 maximum, can never be returned; i
			// > minDist with minDist 0 also excludes index 1.
			if (diffSignal[i] > 0 && diffSignal[i + 1] < 1e-9f && y[i + 1] > minPeakVal && i > minDist) {
				peaks[maskInd] = i + 1
				maskInd++
			}
		}

		//# If we have no peaks, return -1.  If only 1 we can't compare anything.
		if (maskInd < 1) {
			return -1
		}

		if(maskInd == 1) return peaks[0]

		val maskedSignal = DoubleArray(maskInd)
		for (i in 0 until maskInd) {
			maskedSignal[i] = y[peaks[i]]
		}
		var maxPeakIndex = 0
		for (i in 0 until maskInd) {
			if (maskedSignal[i] > maskedSignal[maxPeakIndex]) {
				maxPeakIndex = i
			}
		}
		return peaks[maxPeakIndex]
	}

	/**
	 * Chains downsample, envelope, autoCorrelation and peakIndex, then converts the peak lag to
	 * beats per minute. With log2n 14, n is 16384/16 = 1024 and log2n_env is 10. If samplingRate
	 * is 250, a peak at lag 200 gives 60 × 250 / 200 = 75 bpm.
	 */
	private fun updateHeartRatePcg(pcgSignal: DoubleArray, log2n: Int): Double {
		val n = 2.0.pow(log2n).toInt() / 16
		val samplingRateAudio = Constants.SAMPLING_RATE_AUDIO
		val samplingRate = samplingRateAudio / 16 // Sampling rate after downsampling
		val downsampleFactor = 16
		val autocorrelateFilterOffset = 100

		//# Set up IIR Coeff (Fs = 250 Hz)
		val B = doubleArrayOf(
			0.006539064254042596,
			0.009439089224416674,
			0.006539064254042593
		)
		val A = doubleArrayOf(
			1.0,
			-1.7948073213459128,
			0.8177840741341801
		)
		val log2n_env = log2(n.toDouble())

		// Perform downsampling prior to envelope
		val pcgSignalDownsampled = downsample(pcgSignal, downsampleFactor)

		// Get the autocorrelation of the envelope and adjust the peak index for the autocorrelation offset
		val envelope = envelope(pcgSignalDownsampled, A, B, log2n_env.toInt(), n)
		val envelopeCorrelated = autoCorrelation(envelope, n, autocorrelateFilterOffset, envelope.size)
		val peakIndex = peakIndex(envelopeCorrelated, n, AUTO_CORRELATION_PEAK_THRESHOLD, 0.0)

		// A -1 from peakIndex gives a negative rate, which the first branch turns into -1.0; the
		// upper cutoff here is 200, below MAX_HEART_RATE.
		val calculatedHeartRate = 60.0 * samplingRate / peakIndex
		return when {
			calculatedHeartRate < MIN_HEART_RATE -> return -1.0
			calculatedHeartRate > 200f -> return -1.0
			else -> calculatedHeartRate
		}
	}

	/**
	 * Sorts a copy, so the caller's array keeps its order; an even count averages the two middle
	 * values, e.g. [70, 72, 80, 90] gives 76.
	 */
	private fun medianDouble(x: DoubleArray): Double {
		val sorted = x.copyOf()
		sorted.sort()
		return if (x.size % 2 == 0) {
			(sorted[x.size / 2 - 1] + sorted[x.size / 2]) * 0.5
		} else sorted[(x.size / 2)]
	}

	/**
	 * Keeps the earlier value of each consecutive pair when it is positive and within 10% of its
	 * successor. Returns the median of the kept values, or -1.0 if fewer than three qualify.
	 * Example: [80, 82, 81, 120] keeps 80 and 82 but rejects 81 for its 48% jump, so the result is
	 * -1.0. The newest entry is only ever used as a successor.
	 */
	private fun heartRateMiddleLayer(recentHeartRates: DoubleArray): Double {
		val hrMiddle = DoubleArray(recentHeartRates.size)
		var hrCount = 0
		val maxPercentHrChange = 0.1
		val minConsistentHeartRateCount = 2

		for (i in hrMiddle.indices) {
			hrMiddle[i] = 0.0
		}

		for (i in 0 until recentHeartRates.size - 1) {
			// Only consider heart rates not in a heavy state of flux.  Generate data for average hr.
			val hrIPercentChange = (recentHeartRates[i] - recentHeartRates[i + 1]) / recentHeartRates[i]
			if (recentHeartRates[i] > 0 && Math.abs(hrIPercentChange) < maxPercentHrChange) {
				hrMiddle[hrCount] = recentHeartRates[i]
				hrCount++
			}
		}

		//# Only report a value if at least 3 heart rates are consistent.
		if (hrCount < minConsistentHeartRateCount + 1) {
			return -1.0
		}

		return medianDouble(hrMiddle.copyOf(hrCount)).toShortClampedDouble()
	}

	/**
	 * True only when at least three estimates exist and none of the last three is -1.0.
	 */
	private fun hrSignalQualityChecker(recentHeartRates: DoubleArray): Boolean {
		var skipped = 0
		if (recentHeartRates.size >= NUMBER_CONFIDENT_HEART_RATES_REQUIRED) {
			for (i in recentHeartRates.size - NUMBER_CONFIDENT_HEART_RATES_REQUIRED until recentHeartRates.size) {
				if (recentHeartRates[i] == -1.0) {
					skipped++
				}
			}
		} else {
			return false
		}
		return (skipped == 0)
	}

	/**
	 * Returns the size after appending, which stops growing once the queue reaches its limit.
	 */
	private fun updateRecentHeartRates(lastHeartRate: Double): Int {
		recentHeartRates.add(lastHeartRate)
		return recentHeartRates.size
	}

	companion object{
		const val NUMBER_CONFIDENT_HEART_RATES_REQUIRED = 3

		// BUFFER LENGTHS/POINTERS
		const val PCG_WINDOW_LEN = 14
		/**
		 * 2^14 = 16384 audio samples per PCG window.
		 */
		val PCG_WINDOW_LEN_POWER_2 = 2.0.pow(PCG_WINDOW_LEN).toInt()
		/**
		 * ECG samples spanning the same time as one PCG window.
		 */
		val ECG_WINDOW_LEN = PCG_WINDOW_LEN_POWER_2 * Constants.SAMPLING_RATE_ECG / Constants.SAMPLING_RATE_AUDIO // number samples in window
		const val MAX_HEART_RATE = 250.0
		/**
		 * Fraction of the autocorrelation range a peak must exceed; see peakIndex.
		 */
		const val AUTO_CORRELATION_PEAK_THRESHOLD = 0.525
		const val MIN_HEART_RATE = 30.0
		const val QRS_COMPLEX_SIZE = 7
	}
}
