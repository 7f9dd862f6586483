/*
 * Fetches an archive's description on a background thread through ArchiveCommands. Back on the UI
 * thread it logs the fields and stores the parsed version in the activity's statusByIndex under
 * the archive id. The id is carried from doInBackground to onPostExecute in the archiveId field,
 * so each instance serves one execute call. I/O and JSON syntax failures are printed and give a
 * null result, which onPostExecute skips.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.google.gson.JsonSyntaxException;
import com.quavofen.ndconnect.command.ArchiveCommands;
import com.quavofen.ndconnect.jsonparser.ArchiveJsonParser;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.NdLog;

import java.io.IOException;

class ArchiveVersionTask extends AsyncTask<Integer, Void, ArchiveJsonParser.ArchiveResponse>
{
	final LauncherActivity activity;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask orders its callbacks
	 * so the write is visible there.
	 */
	private int archiveId;
	
	ArchiveVersionTask(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected ArchiveJsonParser.ArchiveResponse doInBackground(Integer... params)
	{
		ArchiveJsonParser.ArchiveResponse result = null;
		try
		{
			archiveId = params[0];
			ArchiveCommands commands = new ArchiveCommands();
			result = commands.fetchArchive(activity.settingsHelper, archiveId);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JsonSyntaxException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(ArchiveJsonParser.ArchiveResponse result)
	{
		if (result != null)
		{
			NdLog.logDebug("LauncherActivity", "name: " + result.name);
			NdLog.logDebug("LauncherActivity", "version: " + result.version);
			NdLog.logDebug("LauncherActivity", "url: " + result.url);
			NdLog.logDebug("LauncherActivity", "size: " + result.size);
			if (result.version != null)
			{
				// Only a response that carries a version updates the map; the entry for this
				// archive id is replaced by the value of FileSizeCalculator.parseVersion.
				activity.statusByIndex.put(archiveId, FileSizeCalculator.parseVersion(result.version));
			}
		}
		super.onPostExecute(result);
	}

}
