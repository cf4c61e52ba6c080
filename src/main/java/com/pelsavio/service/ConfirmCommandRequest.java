/*
 * A network job that confirms a remote command with the server and acts on the command returned.
 * genRequestString posts the stored unique ID and this job's transaction ID as JSON to the
 * ConfirmCommand endpoint. processResponseBody parses the reply and throws ServiceErrorException
 * on any code other than "200". On success, a "PMAC" command queues GetPopupByDeviceV2Request when
 * the license has a refKey, and the job then deletes itself from the job store.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ConfirmCommandRequest extends HTTPPostJob {

	public static final String TAG = ServiceConfig
			.makeLogTag(ConfirmCommandRequest.class);

	private String transactionID;

	public ConfirmCommandRequest(Boolean isRetryWhenPossible,
			String transactionID, String jobID) {
		// The retry flag and its negation go to HTTPPostJob, with start and success action names
		// but no error action.
		super(isRetryWhenPossible, !isRetryWhenPossible, true,
				"com.pelsavio.start.ConfirmCommandRequest",
				"com.pelsavio.ConfirmCommandRequest.succ", null,
				ServiceConfig.HTTP_TMPN_URL + "ConfirmCommand", jobID);
		this.transactionID = transactionID;
	}

	@Override
	protected String genRequestString() throws JSONException {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("UniqueID", serviceDelegate.prefHelper.uid());
		maps.put("TransactionID", transactionID);

		String request = ProtocolJsonParser.genRequest(this.getClass(), maps);
		Log.d(TAG, "Confirm Command request is " + request);
		return request;
	}

	@Override
	protected String processResponseBody(String responseBody)
			throws ResponseDecodingException, ServiceErrorException {
		ProtocolJsonParser.ConfirmCommandResponse response = ProtocolJsonParser
				.parseResponse(ProtocolJsonParser.ConfirmCommandResponse.class, responseBody);

		String responseCode = response.responseCode;

		Log.d(TAG, response.toString());

		// error check
		if (!responseCode.equals("200")) {
			Log.e(TAG, "Confirm Command error! " + responseCode + " "
					+ response.responseError);
			// The code must be numeric; e.g. "401" throws ServiceErrorException(401), while a
			// non-numeric code throws NumberFormatException instead.
			int errorCode = Integer.parseInt(responseCode);
			throw new ServiceErrorException(errorCode);
		}

		String command = response.Command;
		if (command != null) {
			Log.d(TAG, "---Receive remote command " + command);
		}

		// A PUSH job id is generated whatever the command is, but only the PMAC follow-up uses it.
		String newJobID = NetworkJobManager
				.genJobID(NetworkJobManager.JobTrigType.PUSH);
		isRealAccountMode(false);

		if (command == null) {
			Log.e(TAG, "Receive remote command = null");
		} else if (command.equals("PMAC")) {
			if (serviceDelegate.prefHelper.licenseStatus().refKey != null) {
				Log.e("refKey not nil, start to get PMAC");
				// The follow-up job keeps this job's retry flag and transaction ID and takes the
				// fresh job id.
				serviceDelegate.storeAndExcuteJob(
						"com.pelsavio.start.GetPopupByDeviceV2Request",
						new Object[] { isRetryWhenPossible,
								this.transactionID, newJobID });
			} else {
				Log.e("refKey is nil, no need to get PMAC");
			}
		}

		Log.d(TAG, "finished ConfirmCommand");
		// Only the success path reaches here; on an error code the exception above leaves this job
		// in the store.
		serviceDelegate.jobStore.deleteJob(jobID);
		return responseCode;
	}

	/**
	 * A serializable pair of command text and transaction ID; the fixed serialVersionUID keeps
	 * previously serialized instances readable.
	 */
	public static class RemoteCommand implements Serializable {
		private static final long serialVersionUID = 4845264512948304883L;
		public String transactionID;
		public String commandString;

		public RemoteCommand(String commandString, String transactionID) {
			this.commandString = commandString;
			this.transactionID = transactionID;
		}
	}
}
