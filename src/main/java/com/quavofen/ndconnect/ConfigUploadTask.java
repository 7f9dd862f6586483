/*
 * Runs the eject command for an EjectService off the main thread, then hangs up both proxy calls
 * and stops the service. doInBackground reads the service's networkClient, session, host, port and
 * deviceName, so host and port must already point at the proxy before execute().
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;

class ConfigUploadTask extends AsyncTask<Void, Void, Void> {
	final public EjectService service;

	ConfigUploadTask(EjectService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			SystemCommands sc = new SystemCommands();
			// With no device name set, it falls back to sr0 and writes that back onto the service.
			if (service.deviceName == null)
				service.deviceName = "sr0";
			sc.ejectDevice(service.networkClient, service.session, service.host, service.port, service.deviceName);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Every exception above is caught, so this cleanup runs on the main thread whether or not
		// the eject succeeded.
		service.hangupUdp();
		service.hangupRelay();
		service.stopSelf();
		super.onPostExecute(result);
	}
}
