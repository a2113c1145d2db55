package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * The signature of a service: its input and output records.
 */
public class NSSignature {

	public static final String KEY_INPUT = "sig_in";
	public static final String KEY_OUTPUT = "sig_out";

	private NSRecord input;
	private NSRecord output;

	/**
	 * @param input input record, may be null
	 * @param output output record, may be null
	 */
	public NSSignature(NSRecord input, NSRecord output) {
		this.input = input;
		this.output = output;
	}

	/**
	 * Builds a signature from its Values form.
	 * @param ns namespace of the records
	 * @param values the signature's Values, may be null
	 * @return the signature, or null for null values
	 */
	public static NSSignature create(Namespace ns, Values values) {
		if (values == null)
			return null;
		// Both sides must rebuild as NSRecord, or the casts fail.
		return new NSSignature((NSRecord)NSField.create(ns, values.getValues(KEY_INPUT)),
				(NSRecord)NSField.create(ns, values.getValues(KEY_OUTPUT)));
	}

	public NSRecord getInput() {
		return input;
	}

	public NSRecord getOutput() {
		return output;
	}

	public Values getValues() {
		// A missing input or output is written as a null value under its key.
		return new Values(new Object[][] {
			{KEY_INPUT, input == null ? null : input.getValues()},
			{KEY_OUTPUT, output == null ? null : output.getValues()}
		});
	}
}
