/*
 * Runs shell commands by starting a single sh process, or su when root is asked for. It writes
 * each command to the shell's stdin as one line, follows them with exit, and collects the output.
 * The result holds the exit code and the joined stdout and stderr text. The code is -1 when there
 * were no commands or the run failed, and the texts are null when messages were not requested. The
 * process is destroyed in finally whether the run succeeded or not.
 */
package com.sf.sdk.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class ShellUtils {

	/**
	 * 执行命令
	 * @param isRoot 是否是root命令
	 */
	public static CommandResult execCommand(String command,boolean isRoot) {
		return execCommands(new String[] {command},isRoot,true);
	}

	/**
	 * 执行命令
	 * @param isRoot 是否是root命令
	 * @param isNeedResultMsg 是否需要错误和成功的信息
	 */
	public static CommandResult execCommands(String[] commands, boolean isRoot,boolean isNeedResultMsg) {
		int result = -1;
		if (commands == null || commands.length == 0) {
			return new CommandResult(result,null,null);
		}
		Process process = null;
		BufferedReader successReader = null;
		BufferedReader errorReader = null;
		StringBuilder successMsg = null;
		StringBuilder errorMsg = null;

		DataOutputStream out = null;
		try {
			// All commands run in one shell session, so an earlier cd or variable affects the
			// commands after it.
			process = Runtime.getRuntime().exec(isRoot?"su":"sh");
			out = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				if (command == null) {
					// Null entries are skipped, so an array that holds only nulls still starts a
					// shell that just exits.
					continue;
				}
				out.write(command.getBytes());
				out.writeBytes("\n");
				out.flush();
			}
			out.writeBytes("exit\n");
			out.flush();
			if(isNeedResultMsg) {
				successMsg = new StringBuilder();
				errorMsg = new StringBuilder();
				successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String s;
				// Stdout is read to its end before stderr, and lines are joined with no separator.
				while ((s = successReader.readLine()) != null) {
					successMsg.append(s);
				}
				while ((s = errorReader.readLine()) != null) {
					errorMsg.append(s);
				}
			}
			result = process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InterruptedException) {
				// Sets the interrupt flag again so that callers can still see the interruption.
				Thread.currentThread().interrupt();
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (successReader != null) {
					successReader.close();
				}
				if (errorReader != null) {
					errorReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				process.destroy();
			}
		}
		return new CommandResult(result,successMsg == null?null:successMsg.toString(),errorMsg == null?null:errorMsg.toString());
	}

	public static class CommandResult {
		public int exitCode;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int exitCode,String successMsg,String errorMsg) {
			this.exitCode = exitCode;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}
}
