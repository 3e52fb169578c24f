/*
 * Builds UnboundID file arguments that have no short flag and may be given at most once.
 */
package com.teltatec.arno.args;

import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.FileArgument;

/**
 * Single-valued file arguments known by their long name alone.
 */
public class FileArg
{
	public static FileArgument getOptionalSingleFileThatExists(String name, String description) throws ArgumentException {
		// The last four flags demand an existing file whose parent exists, and refuse a directory.
		return new FileArgument(null, name, false, 1, null, description, true, true, true, false);
	}
}
