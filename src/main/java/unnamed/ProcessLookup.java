/*
 * Finds processes by the text in their per-entry file and runs a command in the shared shell
 * session against the first match.
 */
package unnamed;

import com.norsavo.Link2SD.CommonHelper;

import java.io.File;
import java.util.ArrayList;

public final class ProcessLookup
{

	private static final String pathSuffix = new String(new char[] {});

	/**
	 * Returns the numeric entry names under CommonHelper.mountsBasePath whose file text starts
	 * with processName and then a NUL character. It returns null when the directory can't be
	 * listed; an empty list means nothing matched.
	 */
	public static ArrayList findProcessIds(final String processName)
	{

		final File procDir = new File(CommonHelper.mountsBasePath);
		final String[] files = procDir.list();
		ArrayList ids = new ArrayList();

		if (files == null)
		{

			ids = null;

		}
		else
		{

			for (final String fileName : files)
			{

				if (isNumeric(fileName))
				{

					try
					{

						final String cmdLineData = CommonHelper.readFileText(CommonHelper.mountsBasePath + "/" + fileName + "/" + pathSuffix);

						// The trailing NUL makes this a whole-name match, so a name that is only a
						// prefix of a longer one does not hit.
						if (cmdLineData != null && cmdLineData.startsWith(processName + (char) 0))
						{

							ids.add(fileName);
						}
					}
					catch (final Exception ex)
					{
						// ignore error
					}
				}
			}
		}

		return ids;
	}

	/**
	 * Returns the session's error text when the command fails. It returns null on success, when no
	 * process matched, or when anything throws.
	 */
	public static String runOnFirstMatch(final String processName)
	{

		try
		{

			final ArrayList ids = findProcessIds(processName);
			String output = null;

			if (ids != null && ids.size() > 0)
			{

				final String idFound = (String) ids.get(0);
				final CommandResult result = CommonHelper.shell.runInSession(new String(new char[] {}) + idFound);

				if (!result.isSuccess())
				{

					output = result.error;
				}
			}

			return output;

		}
		catch (final Exception ex)
		{

			return null;
		}
	}

	private static boolean isNumeric(final String value)
	{

		boolean numeric = false;

		try
		{

			Long.parseLong(value);
			numeric = true;

		}
		catch (final NumberFormatException ex)
		{

			// nothing
		}

		return numeric;
	}
}
