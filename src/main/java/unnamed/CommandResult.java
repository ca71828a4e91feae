/*
 * Immutable outcome of one shell command: the exit code, the captured stdout and stderr text, and
 * the session that ran it.
 */
package unnamed;

public class CommandResult
{

	final ShellSession shell;
	public final Integer exitCode;
	public final String error;
	public final String output;

	CommandResult(final ShellSession shell, final Integer exitCode, final String output, final String error)
	{

		this.shell = shell;
		this.exitCode = exitCode;
		this.output = output;
		this.error = error;
	}

	public boolean isSuccess()
	{

		// A null exit code, used when the command could not run, never counts as success.
		return exitCode != null && exitCode.intValue() == 0;
	}

}
