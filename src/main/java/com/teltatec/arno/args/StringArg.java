/*
 * Builds UnboundID string arguments that have no short flag and no value placeholder and take at
 * most one value; the required one makes parsing fail when the argument is absent, and the
 * optional one does not.
 */
package com.teltatec.arno.args;

import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.StringArgument;

/**
 * Single-valued string arguments known by their long name alone.
 */
public class StringArg
{
	public static StringArgument getRequiredSingle(String name, String description) throws ArgumentException {
		return new StringArgument(null, name, true, 1, null, description);
	}

	public static StringArgument getOptionalSingle(String name, String description) throws ArgumentException {
		return new StringArgument(null, name, false, 1, null, description);
	}
}
