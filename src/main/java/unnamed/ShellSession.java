/*
 * Runs shell commands either in one long-lived session or in a fresh shell process per call.
 * runInSession starts suCommand on first use and keeps its three streams across calls. After each
 * command it writes an end-marker line so the reply can be split from the next one. Any sign of
 * lost access or a broken stream destroys the process, so the next call starts over. runOnce
 * starts shellPath, sends one command, closes input and waits for the exit.
 */
package unnamed;

import com.norsavo.Link2SD.CommonHelper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellSession
{

	private static final String endMarker = new String(new char[] {});
	private static final String[] shellCandidates = new String[] {};
	public static final String suCommand = new String(new char[] {
			(char) 0x73, (char) 0x75
	});
	/**
	 * Chosen once at class load: the first path in shellCandidates that exists on disk, or a
	 * built-in fallback name when none does.
	 */
	public static final String shellPath;

	static
	{

		final String found = ShellSession.findFirstExisting(ShellSession.shellCandidates);
		shellPath = found == null ? new String(new char[] {
				(char) 0x73, (char) 0x68
		}) : found;
	}

	/**
	 * Returns the first existing path, or null when none exists or the array is empty. The index
	 * reaching the count means no break happened.
	 */
	private static String findFirstExisting(final String[] paths)
	{

		int i;
		final int pathcount = paths.length;

		for (i = 0; i < pathcount; i++)
		{

			if (new File(paths[i]).exists())
			{
				break;
			}
		}

		if (i >= pathcount)
		{

			return null;
		}

		return paths[i];
	}

	private Process process = null;
	private DataOutputStream stdin = null;
	private BufferedReader stdout = null;
	private DataInputStream stderr = null;

	public ShellSession()
	{

	}

	private void closeShell()
	{

		if (this.process != null)
		{

			try
			{

				this.process.destroy();
				// Nulling the process makes the next runInSession start a new shell and rebuild
				// the streams.
				this.process = null;

			}
			catch (final Exception ex)
			{

				ex.printStackTrace();
			}
		}
	}

	/**
	 * With no session open, running echo both starts one and tests it; an open session is taken as
	 * working.
	 */
	public boolean isAvailable()
	{

		if (this.process == null)
		{

			return this.runInSession("echo").isSuccess();

		}
		else
		{

			return true;
		}
	}

	/**
	 * Synchronized because every call shares one process and its streams; interleaved writes or
	 * reads would mix replies.
	 */
	public synchronized CommandResult runInSession(String command)
	{

		CommandResult result;
		// -999 stays as the exit code when stdout ends with no end-marker line. isSuccess then
		// rejects the result even when there is output.
		Integer exitCode = -999;

		try
		{

			if (this.process == null)
			{

				this.process = Runtime.getRuntime().exec(suCommand);
				if (this.process == null)
				{

					return new CommandResult(this, null, "", CommonHelper.marker);
				}

				this.stdin = new DataOutputStream(this.process.getOutputStream());
				this.stdout = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
				this.stderr = new DataInputStream(this.process.getErrorStream());
			}

			this.stdin.writeBytes(command + "\n");
			this.stdin.writeBytes(new String(new char[] {}) + "" + ShellSession.endMarker + new String(new char[] {}) + "\" \n");
			this.stdin.flush();

			StringBuffer output = new StringBuffer();
			String line;
			while ((line = this.stdout.readLine()) != null)
			{

				// A line carrying the CommonHelper marker ends the session and is returned as the
				// error, with a null exit code.
				if (CommonHelper.hasMarker(line))
				{

					this.closeShell();
					return new CommandResult(this, null, "", line);
				}

				if (line.trim().startsWith(ShellSession.endMarker))
				{

					// The text after the marker is parsed as the exit code. Non-numeric text
					// throws, and the general catch turns that into a failure and closes the
					// session.
					exitCode = Integer.valueOf(line.substring(ShellSession.endMarker.length()));
					break;
				}

				output.append(line).append("\n");
			}

			String outText = output.toString();
			output.setLength(0);
			String errText = "";

			// Reads only the stderr bytes already available, without blocking; each byte is
			// widened to one char.
			if (this.stderr.available() > 0)
			{

				output = new StringBuffer("" + (char) this.stderr.read());

				while (this.stderr.available() > 0)
				{

					output.append((char) this.stderr.read());
				}

				errText = output.toString();
			}

			// Treated as a lost session in two cases: a non-zero exit with the marker on stderr,
			// or stdout ending with no exit code and no text on either stream.
			if ((exitCode != 0 && CommonHelper.hasMarker(errText)) || (exitCode == -999 && (outText == null || "".equals(outText)) && (errText == null || "".equals(errText))))
			{

				this.closeShell();
				return new CommandResult(this, null, "", CommonHelper.marker);

			}
			else
			{

				return new CommandResult(this, exitCode, outText, errText);
			}

		}
		catch (final IOException ex)
		{

			this.closeShell();
			return new CommandResult(this, null, "", CommonHelper.marker);

		}
		catch (final Exception ex)
		{

			this.closeShell();
			result = new CommandResult(this, null, "", ex.getMessage() == null ? "" + ex : ex.getMessage());
		}

		return result;
	}

	public CommandResult runOnce(String command)
	{

		CommandResult result;
		Integer exitCode = -99;

		try
		{

			final Process process = Runtime.getRuntime().exec(shellPath);
			final DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
			stdin.writeBytes(new String(new char[] {}) + command + "\n");
			stdin.flush();
			// Closing stdin lets the shell exit after its one command, so waitFor can return.
			stdin.close();
			exitCode = process.waitFor();
			// Either text is null when its stream has nothing available.
			final String errText = readStream(process.getErrorStream());
			final String outText = readStream(process.getInputStream());

			result = new CommandResult(this, exitCode, outText, errText);

		}
		catch (final Exception ex)
		{

			result = new CommandResult(this, null, "", ex.getMessage() == null ? "" + ex : ex.getMessage());
		}

		return result;
	}

	private String readStream(final InputStream stream)
	{

		final DataInputStream reader = new DataInputStream(stream);
		StringBuffer output = null;

		try
		{

			if (reader.available() > 0)
			{

				output = new StringBuffer("" + (char) reader.read());

				while (reader.available() > 0)
				{

					output.append((char) reader.read());
				}

			}
			else
			{
				output = null;
			}

			reader.close();

		}
		catch (final Exception ex)
		{

			// nothing
		}

		return output != null ? output.toString() : null;
	}

}
