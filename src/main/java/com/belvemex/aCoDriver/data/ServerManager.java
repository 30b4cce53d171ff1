/*
 * Runs the app's link to a remote HTTP service. It registers the device's client id to get an auth
 * token, reports detections and uploads their images, and fetches tips, messages, user data and
 * road-sign sets. Two background threads drive it: a connection loop re-registers every 30 seconds
 * while the status is not LoggedIn, and an upload loop sends pending detections every 30 seconds
 * while LoggedIn. Requests go through doServiceOperation, which posts Gson JSON with common
 * headers and turns failures into ErrorMessage results and status changes. Encrypted payloads use
 * native encode/decode with an IV taken from the token, plus Base64; received sign sets are also
 * zlib-compressed.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.ChallengeEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;
import com.belvemex.aCoDriver.data.transport.CreateUserMessage;
import com.belvemex.aCoDriver.data.transport.ErrorMessage;
import com.belvemex.aCoDriver.data.transport.GetSignsMessage;
import com.belvemex.aCoDriver.data.transport.GetSignsResult;
import com.belvemex.aCoDriver.data.transport.LinkAccountMessage;
import com.belvemex.aCoDriver.data.transport.LoginMessage;
import com.belvemex.aCoDriver.data.transport.LogonResult;
import com.belvemex.aCoDriver.data.transport.MessageMessage;
import com.belvemex.aCoDriver.data.transport.MessageResult;
import com.belvemex.aCoDriver.data.transport.OperationResult;
import com.belvemex.aCoDriver.data.transport.OperationResults;
import com.belvemex.aCoDriver.data.transport.PositionResult;
import com.belvemex.aCoDriver.data.transport.RegisterMessage;
import com.belvemex.aCoDriver.data.transport.ReportPositionMessage;
import com.belvemex.aCoDriver.data.transport.ResetUserMessage;
import com.belvemex.aCoDriver.data.transport.UpdateUserMessage;
import com.belvemex.aCoDriver.data.transport.UserResult;
import com.belvemex.aCoDriver.data.transport.WrappedMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * start registers this object as an event handler, so preference changes can start or stop the two
 * threads it owns.
 */
public class ServerManager implements
		IService, IEventHandler {

	static final private String TAG = ServerManager.class.getSimpleName();

	/**
	 * Set by each constructor call from preferences; because it is static, every instance sees the
	 * value of the last one built.
	 */
	public static UUID clientUid;
	/**
	 * Holds the first failure from native loading (marker 1) or nativeInit (marker 2); when it is
	 * not null, start raises INCOMPATIBLE_DEVICE instead of starting threads.
	 */
	private static String unsatisfiedLinkError = null;
	/**
	 * Sent with the client id in each Register message.
	 */
	private static final int CLIENT_VERSION = 102;

	private static final String THREAD_NAME_UPLOAD_WORKER = "UploadWorker";
	private static final String THREAD_NAME_CONNECTION_MANAGER = "ConnectionManager";
	// native methods implemented by the loaded native libraries
	private static native byte[] nativeEncodeMessage(byte[] message, byte[] iV,
			long length);

	/**
	 * unWrapCompressedMessage catches IllegalStateException from this call.
	 */
	private static native byte[] nativeDecodeMessage(byte[] message, byte[] iV,
			long length);

	private static native void nativeInit();

	private static native void nativeRelease();

	// Used by the GetStatus method
	public enum ServerStatus {
		/**
		 * NotConnected is the starting value; SetStatus raises a different event for each value,
		 * and NotConnected and ServerUnvailable share the failure event.
		 */
		NotConnected, LoggedIn, NotLoggedIn, ServerUnvailable, NoEnryption, Incompatible, Off
	}

	static {
		// Libraries load in order, and a failure skips the rest; it is recorded rather than
		// thrown, so the class still loads.
		try {
			System.loadLibrary("crypto");
			System.loadLibrary("lept");
			System.loadLibrary("tess");
			System.loadLibrary("aCoDriver");
		} catch (UnsatisfiedLinkError ex) {
			unsatisfiedLinkError = String.format(Locale.US, "%s at %d",
					ex.getMessage(), 1);
		}
	}

	private ServerStatus status = ServerStatus.NotConnected;
	private static final String REQUEST_HEADER_CHKSUM = "CheckSum";
	private static final String REQUEST_HEADER_CONTENT_TYPE = "Content-type";
	private static final String REQUEST_HEADER_LANGUAGE = "Lang";
	private static final String REQUEST_HEADER_MODEL = "Model";
	private static final String REQUEST_HEADER_OS = "OS";
	private static final String REQUEST_HEADER_VERSION_CODE = "VersionCode";
	private static final String REQUEST_HEADER_VERSION_NAME = "VersionName";
	private static final String REQUEST_HEADER_AUTH_TOKEN = "AuthToken";
	private static final String REQUEST_HEADER_EDITION = "Edition";

	private static final String SERVER_METHOD_GET_USER = "GetUser";
	private static final String SERVER_METHOD_CREATE_USER = "CreateUser";
	private static final String SERVER_METHOD_UPDATE_USER = "UpdateUser";
	private static final String SERVER_METHOD_RESET_PASSWORD = "ResetPassword";
	private static final String SERVER_METHOD_REGISTER = "Register";
	private static final String SERVER_METHOD_GET_TIP = "GetTip";
	private static final String SERVER_METHOD_GET_MESSAGE = "GetMessage";
	private static final String SERVER_METHOD_REPORT_POSITION = "ReportPosition";
	private static final String SERVER_METHOD_REPORT_POSITION_ENCRYPTED = "ReportPositionEncrypted";

	private static final String SERVER_METHOD_LINK_ACCOUNT = "LinkAccount";

	private static final String SERVER_METHOD_GET_ROAD_SIGNS = "GetRoadSigns";
	private static final String SERVER_METHOD_GET_ROAD_SIGNS_ENCRYPTED = "GetRoadSignsEncrypted";
	private static final String SERVER_METHOD_UPLOAD_IMAGE = "Upload";

	private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json; charset=utf-8";

	private static final String LOGON_SERVICE = "LogonService.svc";

	private static final String POSITION_SERVICE = "PositionService.svc";

	private static final String MULTI_PART_UPLOADED = "uploaded";

	private static final String UPLOAD_IMAGE_NAME = "image.jpg";

	/**
	 * Each worker loop runs only while its field still holds its own thread; stop sets the fields
	 * to null, so a loop busy in a request exits at its next check.
	 */
	private volatile Thread connectionThread;

	private volatile Thread uploadWorkerThread;

	/**
	 * ConnectionManager waits on this for up to 30 seconds; getAndHandleError notifies it on
	 * NotLoggedIn so that registration is retried at once.
	 */
	private Object connectionLock = new Object();

	/**
	 * doMultipartPost waits on this while not logged in; SetStatus(LoggedIn) wakes all waiters.
	 */
	private Object operationLock = new Object();

	/**
	 * UploadWorker sleeps on this between passes; nothing in this class notifies it, so each pause
	 * lasts the full 30 seconds unless the thread is interrupted.
	 */
	private Object uploadWorkerLock = new Object();

	private Object statusLock = new Object();

	/**
	 * shutdown sets this to null; wrapMessage and unWrapCompressedMessage check for that.
	 */
	private Gson gson = new GsonBuilder().create();

	private SharedPreferences defaultSharedPreferences;

	/**
	 * Set from a LogonResult by Register or Login; it is sent as a header on each request, and its
	 * first 16 bytes become the IV.
	 */
	private String authenticationToken;

	private Context context;

	/**
	 * The constructor replaces this with the serverUrl preference when one is stored.
	 */
	private String defaultServerUrl = "https://server.example";

	/**
	 * Last seen value of DO_SERVER_CONNECTION; sharedPreferenceChanged acts only when a new value
	 * differs from it.
	 */
	private boolean doServerConnection;

	/**
	 * Loads or creates the persistent client id, reads the server URL and starts the native side;
	 * a nativeInit failure is recorded with marker 2 and not thrown.
	 */
	public ServerManager(Context context) {
		defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String idString = defaultSharedPreferences.getString(
				PreferenceKeys.SERVER_CONNECTION_CLIENT_ID, PreferenceDefaultValues.SERVER_CONNECTION_CLIENT_ID);
		// An empty stored id means none exists yet: a random UUID is made, committed at once and
		// announced as a preference change.
		if (idString.equals("")) {
			idString = UUID.randomUUID().toString();

			// save it
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putString(PreferenceKeys.SERVER_CONNECTION_CLIENT_ID, idString);
			editor.commit();

			// make sure all other preferences, that depend on this value, get
			// set properly
			SystemEventArgs sea = new SystemEventArgs(
					this,
					SystemEventValue.SystemEventTypes.PREFERENCE_CHANGED,
					PreferenceKeys.SERVER_CONNECTION_CLIENT_ID);
			DataExchanger.eventSink.dispatchEvent(sea);
		}

		// UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID.
		clientUid = UUID.fromString(idString);
		defaultServerUrl = defaultSharedPreferences.getString("serverUrl", defaultServerUrl);

		try {
			nativeInit();
		} catch (UnsatisfiedLinkError ex) {
			unsatisfiedLinkError = String.format(Locale.US, "%s at %d",
					ex.getMessage(), 2);
		}

		this.context = context;
	}

	/**
	 * Stores the status under statusLock, then raises the matching event outside the lock.
	 * LoggedIn also wakes any upload waiting in doMultipartPost. Incompatible calls stop, which
	 * sets Off in turn and so also raises SERVER_CONNECTION_STOPPED.
	 */
	private void SetStatus(ServerStatus status) {
		synchronized (statusLock) {
			this.status = status;
		}
		switch (status) {
		case Off:
			DataExchanger.eventSink
					.dispatchEvent(new SystemEventArgs(
							this,
							SystemEventValue.SystemEventTypes.SERVER_CONNECTION_STOPPED));
			break;
		case NoEnryption:
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this,
					SystemEventValue.SystemEventTypes.SM_NO_ENCRYPTION));
			break;
		case LoggedIn:
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this,
					SystemEventValue.SystemEventTypes.SM_LOGGED_IN));
			synchronized (operationLock) {
				operationLock.notifyAll();
			}
			break;
		case NotLoggedIn:
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this,
					SystemEventValue.SystemEventTypes.SM_NOT_LOGGED_IN));
			break;
		case Incompatible:
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this,
					SystemEventValue.SystemEventTypes.SM_INCOMPATIBLE));
			stop();
			break;
		default:
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this,
					SystemEventValue.SystemEventTypes.SM_CONNECTION_FAILED));
			break;
		}
	}

	private ServerStatus GetStatus() {
		synchronized (statusLock) {
			return status;
		}
	}

	private HttpPost setupRequest(String controller, String operation) {

		return setupRequest(defaultServerUrl, controller, operation);
	}

	private HttpPost setupRequest(String serverUrl, String controller,
			String operation) {

		// With base URL u, controller LogonService.svc and operation Register, this gives
		// u/LogonService.svc/Register; %1s only pads to a width of one, so non-empty parts come
		// out unchanged.
		HttpPost httppost = new HttpPost(String.format("%1s/%2s/%3s",
				serverUrl, controller, operation));
		setRequestHeader(httppost);
		return httppost;
	}

	private void setRequestHeader(HttpPost httppost) {
		// The token is null until a register or login has succeeded.
		httppost.setHeader(REQUEST_HEADER_AUTH_TOKEN, authenticationToken);
		httppost.setHeader(REQUEST_HEADER_VERSION_NAME,
				ACoDriverActivity.VERSION_NAME);
		httppost.setHeader(REQUEST_HEADER_VERSION_CODE,
				Integer.toString(ACoDriverActivity.VERSION_CODE));
		httppost.setHeader(REQUEST_HEADER_LANGUAGE, ACoDriverActivity.LANGUAGE);
		// The edition header carries the ordinal of the current feature set.
		httppost.setHeader(
				REQUEST_HEADER_EDITION,
				Integer.toString(DataExchanger.featureManager.getFeatures().ordinal()));
		httppost.setHeader(REQUEST_HEADER_OS, "A");// A like android
		httppost.setHeader(REQUEST_HEADER_MODEL, Build.MODEL);
	}

	/**
	 * Turns a failed response body into an ErrorMessage. A null or empty body counts as no
	 * connection and sets ServerUnvailable. Otherwise the body is parsed as ErrorMessage JSON,
	 * using the raw body as the message if it had none; a NotLoggedIn code sets that status and
	 * wakes the connection thread so it registers again.
	 */
	private ErrorMessage getAndHandleError(String response)
			throws ParseException, IOException {
		ErrorMessage errorMessage;
		if (response == null || response.length() <= 0) {
			SetStatus(ServerStatus.ServerUnvailable);
			String msg = context.getResources().getString(
					R.string.server_connection_no_connection_to_server);
			errorMessage = new ErrorMessage(
					OperationResults.NoConnection, msg);

		} else {
			// A body that is not JSON makes Gson throw; both callers catch that as a general
			// Exception.
			errorMessage = gson.fromJson(response, ErrorMessage.class);
			if (errorMessage.Message == null || errorMessage.Message.length() == 0) {
				errorMessage.Message = response;
			}
			if (errorMessage.getOperationResult() == OperationResults.NotLoggedIn) {
				SetStatus(ServerStatus.NotLoggedIn);
				synchronized (connectionLock) {
					connectionLock.notify();
				}
			}
			Log.d(TAG,
					String.format(
							"Operation failed:\nException: %1s\nMessage:%2s\nServerStack:%3s",
							errorMessage.Exception, errorMessage.Message,
							errorMessage.StackTrace));

		}
		return errorMessage;
	}

	/**
	 * Uploads one image under the token the server returned for its detection. Returns true when
	 * the server confirms it, and also when it rejects it outside debug builds, so the image is
	 * dropped. Returns false on a non-200 reply or an exception.
	 */
	private boolean doMultipartPost(byte[] image, String imageToken) {

		try {
			// Waits up to 60 seconds for LoggedIn; SetStatus(LoggedIn) ends the wait early, and on
			// timeout the upload still goes ahead.
			if (GetStatus() != ServerStatus.LoggedIn) {
				synchronized (operationLock) {
					operationLock.wait(60 * 1 * 1000);
				}
			}

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = setupRequest(ServerManager.POSITION_SERVICE,
					String.format("%1s/%2s", SERVER_METHOD_UPLOAD_IMAGE,
							imageToken));

			// The body holds the natively encoded bytes, but the checksum below is taken over the
			// plain image.
			ByteArrayBody bab = new ByteArrayBody(
					nativeEncodeMessage(image, getIv(), 0), UPLOAD_IMAGE_NAME);
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart(MULTI_PART_UPLOADED, bab);
			httppost.setEntity(reqEntity);

			Checksum checksum = new Adler32();
			// Adler-32 of the plain bytes, sent as a decimal header; for an empty array the value
			// is 1.
			checksum.update(image, 0, image.length);
			long chk = checksum.getValue();

			httppost.setHeader(REQUEST_HEADER_CHKSUM, Long.toString(chk));
			httppost.setHeader(REQUEST_HEADER_CONTENT_TYPE, reqEntity
					.getContentType().getValue());
			// Repeats the headers setupRequest already set; setHeader overwrites them, so the
			// values do not change.
			setRequestHeader(httppost);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity);
			if (response.getStatusLine().getStatusCode() == 200) {
				OperationResult opResult = gson.fromJson(responseString,
						OperationResult.class);
				// A positive Code counts as success; zero or negative counts as rejection.
				if (opResult.Code > 0) {
					Log.d(TAG, String.format(
							"Successfully Uploaded Image. Message:%s",
							opResult.Message));
					return true;
				} else {
					Log.w(TAG, String.format(
							"Image upload failed with Message:%s",
							opResult.Message));
					// In debug builds the rejection is thrown, and the catch below turns it into
					// ServerUnvailable and a false result.
					if (ACoDriverActivity.DEBUG) {
						throw new RuntimeException(opResult.Message);
					} else {
						return true; // drop the image
					}
				}
			} else {
				// Called only for its status changes; its result is discarded and false is
				// returned.
				getAndHandleError(responseString);
			}
		} catch (InterruptedException e) {
			// stop() ended the wait for the login; the status it set stays.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			SetStatus(ServerStatus.ServerUnvailable);
			Log.w(TAG, String.format(
					"Image upload failed with Exception:%s", e.getMessage()));
		}
		return false;
	}

	/**
	 * Every 30 seconds while LoggedIn, reports each pending detection encrypted and uploads the
	 * image when the server returns an image token. It checks its thread identity after every
	 * blocking call, so a stop during a request ends the loop without raising more events.
	 */
	private class UploadWorker implements Runnable {

		private static final int UPLOAD_WORKER_SLEEP_TIME = 1000 * 30;

		@Override
		public void run() {
			boolean keepGoing = true;

			while (uploadWorkerThread == Thread.currentThread() && keepGoing) {

				Log.d(TAG, "UploadWorker started");

				if (GetStatus() == ServerStatus.LoggedIn) {

					for (ConsolidatedDetectionResult detection : DataExchanger
							.GetDetectionResults()) {

						// GetDetectionResults is expected to hold only unprocessed detections;
						// processed is set below once the server accepts a report.
						Assert.assertFalse(detection.processed);
						if (uploadWorkerThread != Thread.currentThread()) {
							return;
						}

						// Losing the login mid-pass ends this pass and goes straight to
						// CleanUpDetectionResult.
						if (GetStatus() != ServerStatus.LoggedIn) {
							break;
						}

						ReportPositionMessage message = new ReportPositionMessage(
								detection);
						OperationResult result = ReportPositionEncrypted(message);

						if (uploadWorkerThread != Thread.currentThread()) {
							return;
						}

						// Any other result, such as an ErrorMessage, leaves the detection
						// unprocessed.
						if (result instanceof PositionResult) {
							PositionResult pResult = (PositionResult) result;
							// Upload image
							detection.processed = true;
							if (detection.image != null
									&& pResult.Imagetoken != null
									&& pResult.Imagetoken.length() > 0) {
								String imageToken = pResult.Imagetoken;

								Log.d(TAG, "Uploading Image");

								if (uploadWorkerThread == Thread
										.currentThread()) {
									boolean uploadedImage = doMultipartPost(
											detection.image, imageToken);

									if (uploadWorkerThread == Thread
											.currentThread()) {
										Log.d(TAG,
												String.format(
														"Upload Image %1s",
														uploadedImage ? "success"
																: "failed"));

										if (uploadedImage) {
											DataExchanger.eventSink
													.dispatchEvent(new SystemEventArgs(
															this,
															SystemEventValue.SystemEventTypes.UW_UPLOADED_IMAGE));
										} else {
											DataExchanger.eventSink
													.dispatchEvent(new SystemEventArgs(
															this,
															SystemEventValue.SystemEventTypes.UW_UPLOAD_IMAGE_FAILED));
										}
									} else {
										return;
									}

								} else {
									return;
								}
							}
						}
					}
					// Runs after each finished or broken pass while logged in, but not when an
					// identity check has already returned.
					DataExchanger.CleanUpDetectionResult();
				}

				// An interrupt from stop during this wait ends the loop; without one, the identity
				// check at the loop head does.
				if (uploadWorkerThread == Thread.currentThread() && keepGoing) {
					synchronized (uploadWorkerLock) {
						try {
							uploadWorkerLock
									.wait(UPLOAD_WORKER_SLEEP_TIME);
						} catch (InterruptedException e) {
							keepGoing = false;
						}
					}
				}
			}
		}
	};

	private HttpResponse doPost(String controller, String operation,
			Object message) throws ClientProtocolException, IOException {

		return doPost(defaultServerUrl, controller, operation, message);
	}

	private HttpResponse doPost(String serverUrl, String controller,
			String operation, Object message) throws ClientProtocolException,
			IOException {

		// Only the 20-second connect timeout is set here.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = setupRequest(serverUrl, controller, operation);

		httppost.setHeader(REQUEST_HEADER_CONTENT_TYPE,
				CONTENT_TYPE_APPLICATION_JSON);
		StringEntity stringEntity;
		// A null message sends an empty body, although doServiceOperation rejects null before it
		// gets here.
		if (message != null) {
			stringEntity = new StringEntity(gson.toJson(message), "UTF-8");
		} else {
			stringEntity = new StringEntity("");
		}
		httppost.setEntity(stringEntity);

		return httpclient.execute(httppost);
	}

	/**
	 * These overloads lead to the full version with the default URL, error handling on, and
	 * OperationResult as the result type.
	 */
	private OperationResult doServiceOperation(String controller,
			String operation, Object message) {
		return doServiceOperation(controller, operation, message,
				OperationResult.class);
	}

	private OperationResult doServiceOperation(String controller,
			String operation, Object message, Class<?> returnClass) {

		return doServiceOperation(defaultServerUrl, controller, operation,
				message, returnClass, false);
	}

	/**
	 * Posts the message and maps the reply. A 200 reply is parsed as returnClass. Any other status
	 * goes through getAndHandleError, or gives a plain Failed result when dontHandleError is set.
	 * Any exception, including parse or cast errors, gives a NoConnection ErrorMessage and sets
	 * ServerUnvailable unless errors are ignored.
	 */
	private OperationResult doServiceOperation(String serverUrl,
			String controller, String operation, Object message,
			Class<?> returnClass, Boolean dontHandleError) {

		OperationResult opResult;
		try {
			// A null message returns Failed with no request sent and no status change.
			if (message == null) {
				opResult = new ErrorMessage(OperationResults.Failed,
						"Null message not sent");
				return opResult;
			}

			HttpResponse response = doPost(serverUrl, controller, operation,
					message);
			HttpEntity entity = response.getEntity();

			String responseString = EntityUtils.toString(entity);
			// the response body is not logged, it may carry the auth token
			Log.d(TAG, String.format("Code:%1d", response
					.getStatusLine().getStatusCode()));
			if (response.getStatusLine().getStatusCode() == 200) {

				// returnClass must be OperationResult or a subclass; an empty 200 body makes Gson
				// return null, so the result can be null.
				opResult = (OperationResult) gson.fromJson(responseString, returnClass);

			} else {
				if (dontHandleError) {
					opResult = new ErrorMessage(OperationResults.Failed,
							"Error ignored.");
				} else {
					opResult = getAndHandleError(responseString);
				}
			}

		} catch (Exception e) {
			Log.w(TAG, String.format("Connection threw exception: Message:%1s",
					e.getMessage()));
			if (!dontHandleError) {
				SetStatus(ServerStatus.ServerUnvailable);
			}
			String msg = String.format("Connection error: %s", e.getMessage());
			opResult = new ErrorMessage(OperationResults.NoConnection,
					msg);
		}
		return opResult;
	}

	/**
	 * Raises SM_NOT_LOGGED_IN once, then loops: whenever the status is not LoggedIn it registers
	 * and applies the server status from the result, then waits up to 30 seconds or until
	 * getAndHandleError reports NotLoggedIn.
	 */
	private class ConnectionManager implements Runnable {

		@Override
		public void run() {

			// this needs to fire for the login prompt
			DataExchanger.eventSink
					.dispatchEvent(new SystemEventArgs(
							this,
							SystemEventValue.SystemEventTypes.SM_NOT_LOGGED_IN));

			boolean keepGoing = true;
			while (connectionThread == Thread.currentThread() && keepGoing) {
				Log.d(TAG, "ConnectionMonitor start");

				OperationResult result = null;
				if (GetStatus() != ServerStatus.LoggedIn) {
					result = ServerManager.this.Register();
					// Null comes only from a 200 reply whose body parsed to nothing; the loop then
					// stops for good.
					if (result == null) {
						keepGoing = false;
						break;
					}
					ServerStatus status = result.getServerStatus();
					// A stop during the request takes priority: the result is dropped so it cannot
					// overwrite the Off status.
					if (connectionThread != Thread.currentThread()) {
						keepGoing = false;
						break;
					}
					// Applying Incompatible calls stop, which clears connectionThread and ends
					// this loop at its next check.
					SetStatus(status);
				}

				if (connectionThread == Thread.currentThread()) {
					synchronized (connectionLock) {
						try {
							connectionLock.wait(1000 * 30);
						} catch (InterruptedException e) {
							keepGoing = false;
							Log.w(TAG,
									String.format(
											"Connection thread was interrupted. Message: %1s",
											e.getMessage()));
							break;
						}

					}
				}
			}
		}
	};

	/**
	 * Registers the client id and version with the logon service. Any 200 reply is parsed as
	 * LogonResult, so its Token is kept whatever its code; the result goes back to the caller
	 * unchanged.
	 */
	private OperationResult Register() {
		RegisterMessage msg = new RegisterMessage(ServerManager.clientUid.toString(),
				CLIENT_VERSION);
		OperationResult opResult = this.doServiceOperation(LOGON_SERVICE,
				SERVER_METHOD_REGISTER, msg, LogonResult.class);
		if (opResult instanceof LogonResult) {
			Log.d(TAG,
					String.format("Successfully logged in Message:%s",
							opResult.Message));
			authenticationToken = ((LogonResult) opResult).Token;
		} else {
			Log.d(TAG,
					String.format("Login failed Message:%s",
							opResult == null ? "" : opResult.Message));
		}
		return opResult;
	}

	/**
	 * When tips on startup are enabled, fetches the tip after the last stored id and stores the
	 * returned id for the next request. Returns null when tips are off, when the request fails, or
	 * when preferences stay null.
	 */
	public String GetTip() {
		waitIfPreferencesAreNull();

		String tip = null;
			if (defaultSharedPreferences != null) {

				Assert.assertNotNull(defaultSharedPreferences);

				Boolean onStartupShowTips = defaultSharedPreferences
						.getBoolean(PreferenceKeys.SHOW_TIPS_ON_STARTUP, PreferenceDefaultValues.SHOW_TIPS_ON_STARTUP);

				if (onStartupShowTips) {

					int lastTipId = defaultSharedPreferences.getInt(
							PreferenceKeys.LAST_TIP_ID, PreferenceDefaultValues.LAST_TIP_ID);

					MessageMessage request = new MessageMessage(lastTipId,
							ACoDriverActivity.LANGUAGE);

					OperationResult opResult = this.doServiceOperation(
							LOGON_SERVICE, SERVER_METHOD_GET_TIP, request,
							MessageResult.class);

					if (opResult instanceof MessageResult) {

						MessageResult messageResult = (MessageResult) opResult;
						if (messageResult.getOperationResult() == OperationResults.Success) {

							// Checked again because shutdown may have cleared the field while the
							// request ran.
							if (defaultSharedPreferences != null) {
								SharedPreferences.Editor editor = defaultSharedPreferences
										.edit();
								editor.putInt(PreferenceKeys.LAST_TIP_ID, messageResult.Id);
								editor.commit();
								tip = messageResult.Message;
							}
						}
					} else {

						Log.d(TAG,
								String.format(
										"GetTip failed Message:%s",
										opResult == null
												|| opResult.Message == null ? ""
												: opResult.Message));

					}
				}
			}
		return tip;
	}

	// defaultSharedPreferences may still be null, wait up to about 30
	// seconds for it to be set
	private void waitIfPreferencesAreNull() {
		// The pre-increment allows at most 29 one-second sleeps: the 30th test makes sleepCount 30
		// and ends the loop. An interrupt stops the wait early without restoring the interrupt
		// flag.
		int sleepCount = 0;
		while (defaultSharedPreferences == null && ++sleepCount < 30) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Works like GetTip without the preference check, and uses the device locale's language rather
	 * than the app's LANGUAGE.
	 */
	public String GetMessage() {
		String message = null;
		waitIfPreferencesAreNull();
		if (defaultSharedPreferences != null) {
			String lang = Locale.getDefault().getLanguage();
			int lastMessageId = defaultSharedPreferences.getInt(
					PreferenceKeys.LAST_MESSAGE_ID, PreferenceDefaultValues.LAST_MESSAGE_ID);
			MessageMessage request = new MessageMessage(lastMessageId, lang);

			OperationResult opResult = this.doServiceOperation(LOGON_SERVICE,
					SERVER_METHOD_GET_MESSAGE, request, MessageResult.class);
			if (opResult instanceof MessageResult) {
				MessageResult messageResult = (MessageResult) opResult;
				if (messageResult.getOperationResult() == OperationResults.Success) {
					if (defaultSharedPreferences != null) {
						SharedPreferences.Editor editor = defaultSharedPreferences
								.edit();
						editor.putInt(PreferenceKeys.LAST_MESSAGE_ID, messageResult.Id);
						editor.commit();
						message = messageResult.Message;
					}
				}
			}
		}
		return message;
	}

	/**
	 * SHA-256 of the password's bytes in the platform default charset, returned as 64 lowercase
	 * hex digits.
	 */
	private String getPasswordHash(String password)
			throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(password.getBytes());

		return bytesToHexString(digest.digest());
	}

	private String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking gives 0..255, so toHexString returns one or two digits; for 0x0A it gives
			// "a", which the padding below turns into "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	private OperationResult Login() {
		String password = defaultSharedPreferences.getString(PreferenceKeys.USER_PASSWORD, PreferenceDefaultValues.USER_PASSWORD);
		String username = defaultSharedPreferences.getString(PreferenceKeys.USER_NAME, PreferenceDefaultValues.USER_NAME);
		return Login(username, password);
	}

	/**
	 * An empty username or password fails locally with no request. Otherwise the username and
	 * password hash are sent and the token is taken from a LogonResult. A null argument throws
	 * NullPointerException at the length check.
	 */
	public OperationResult Login(String username, String password) {
		OperationResult opResult;
		if (password.length() == 0 || username.length() == 0) {
			opResult = new LogonResult(
					OperationResults.Failed, "No Credentials set");
		} else {
			String encPassword;
			try {
				encPassword = getPasswordHash(password);
			} catch (NoSuchAlgorithmException e) {
				opResult = new LogonResult(
						OperationResults.NoEncryption, context
								.getResources()
								.getString(
										R.string.server_connection_no_digest_algorithm));
				return opResult;
			}
			LoginMessage msg = new LoginMessage(username, encPassword);
			opResult = this.doServiceOperation(LOGON_SERVICE,
					"Login", msg, LogonResult.class);
			if (opResult instanceof LogonResult) {
				Log.d(TAG,
						String.format("Successfully logged in Message:%s",
								opResult.Message));
				authenticationToken = ((LogonResult) opResult).Token;
			} else {
				Log.d(TAG, String.format("Login failed Message:%s",
						opResult.Message));
			}
		}
		return opResult;
	}

	/**
	 * Sends the email, password hash and upload flag to the position service; if hashing is
	 * unavailable it returns NoEncryption with no request.
	 */
	public OperationResult UpdateUser(String email, String password,
			Boolean doUpload) {

		OperationResult opResult;
		String encPassword;
		try {
			encPassword = getPasswordHash(password);
		} catch (NoSuchAlgorithmException e) {
			opResult = new ErrorMessage(
					OperationResults.NoEncryption, context
							.getResources()
							.getString(
									R.string.server_connection_required_encryption_not_found));
			return opResult;
		}
		UpdateUserMessage msg = new UpdateUserMessage(email, encPassword, doUpload);
		opResult = this.doServiceOperation(POSITION_SERVICE, SERVER_METHOD_UPDATE_USER, msg);
		return opResult;
	}

	public OperationResult GetUser() {

		// An empty Object is sent so that the null check in doServiceOperation does not reject it;
		// Gson writes it as {}.
		OperationResult opResult = this
				.doServiceOperation(POSITION_SERVICE, SERVER_METHOD_GET_USER, new Object(), UserResult.class);
		return opResult;
	}

	public OperationResult CreateUser(String username, String password,
			String email) {
		OperationResult opResult;
		String encPassword;
		try {
			encPassword = getPasswordHash(password);
		} catch (NoSuchAlgorithmException e) {
			// This NoEncryption result is a plain OperationResult, whereas UpdateUser returns an
			// ErrorMessage, so callers should test the code rather than the type.
			opResult = new OperationResult(
					OperationResults.NoEncryption, context
							.getResources()
							.getString(
									R.string.server_connection_required_encryption_not_found));
			return opResult;
		}
		CreateUserMessage msg = new CreateUserMessage(username, email, encPassword);
		opResult = this.doServiceOperation(LOGON_SERVICE, SERVER_METHOD_CREATE_USER, msg);

		return opResult;
	}

	public OperationResult resetPassword(String email) {
		OperationResult opResult;
		ResetUserMessage msg = new ResetUserMessage(email);
		opResult = this.doServiceOperation(LOGON_SERVICE,
				SERVER_METHOD_RESET_PASSWORD, msg);

		return opResult;
	}

	/**
	 * Sends the position as plain JSON and logs the outcome.
	 */
	private OperationResult ReportPosition(ReportPositionMessage position) {
		OperationResult opResult = this.doServiceOperation(POSITION_SERVICE,
				SERVER_METHOD_REPORT_POSITION, position, PositionResult.class);
		if (opResult.Success()) {
			Log.d(TAG,
					String.format(
							"Successfully reported Position with Message:%s",
							opResult.Message));
		} else {
			Log.d(TAG, String.format("ReportPosition failed with Message:%s",
					opResult.Message));
		}
		return opResult;
	}
	
	
	/**
	 * Registers first when no token is held, because wrapMessage takes its IV from the token; a
	 * failed register result is returned as is.
	 */
	public OperationResult LinkAccount(String registrationCode) {
		OperationResult opResult;
		if (authenticationToken == null) {
			opResult = Register();
			if (!opResult.Success()) {
				return opResult;
			}
		}
		WrappedMessage message = wrapMessage(new LinkAccountMessage(clientUid.toString(), registrationCode));
		opResult = this.doServiceOperation(POSITION_SERVICE,
				SERVER_METHOD_LINK_ACCOUNT, message);
		return opResult;
	}

	private OperationResult ReportPositionEncrypted(ReportPositionMessage position) {

		WrappedMessage message = wrapMessage(position);

		OperationResult opResult = this.doServiceOperation(POSITION_SERVICE,
				SERVER_METHOD_REPORT_POSITION_ENCRYPTED, message,
				PositionResult.class);
		// This exact class test excludes PositionResult subclasses; a positive Score raises a
		// challenge event.
		if (opResult.getClass() == PositionResult.class) {
			PositionResult positionResult = (PositionResult) opResult;
			if (positionResult.Score > 0) {
				DataExchanger.eventSink.dispatchEvent(new ChallengeEventArgs(
						this, positionResult.Score));
			}
		}
		if (opResult.Success()) {
			Log.d(TAG,
					String.format(
							"Successfully reported Position with Message:%s",
							opResult.Message));
		} else {
			Log.d(TAG, String.format("ReportPosition failed with Message:%s",
					opResult.Message));
		}
		return opResult;
	}

	/**
	 * When not logged in, returns NotLoggedIn locally with no request.
	 */
	public OperationResult GetSigns(String setId, long lastRevision) {
		OperationResult operationResult;
		if (GetStatus() != ServerStatus.LoggedIn) {
			String errorMessage = context
					.getResources()
					.getString(R.string.server_connection_not_logged_in);
			operationResult = new ErrorMessage(
					OperationResults.NotLoggedIn, errorMessage);
		} else {
			operationResult = this.doServiceOperation(POSITION_SERVICE,
					SERVER_METHOD_GET_ROAD_SIGNS, new GetSignsMessage(setId,
							lastRevision), GetSignsResult.class);
		}
		return operationResult;
	}

	// the first 16 bytes of the lower-cased auth token form the IV
	private byte[] getIv() {
		byte[] iV = new byte[16];
		byte[] ivs;
		try {
			// Requires a token of at least 16 characters: a null token throws
			// NullPointerException, and a shorter one makes arraycopy throw
			// IndexOutOfBoundsException. ISO-8859-1 gives one byte per character.
			ivs = authenticationToken.toLowerCase(Locale.US).getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		System.arraycopy(ivs, 0, iV, 0, 16);
		return iV;
	}

	/**
	 * Compresses with zlib; closing the stream flushes its end, which is why toByteArray is read
	 * after close.
	 */
	private byte[] compressData(byte[] message) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ZOutputStream zOutputStream = new ZOutputStream(byteArrayOutputStream);
		try {
			zOutputStream.write(message);
			zOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return byteArrayOutputStream.toByteArray();
	}

	private byte[] uncompressData(byte[] compressedMessage) {

		for (int i = 0; i < 4; i++) {
			Log.d(TAG, String.format("crap %c", (char)compressedMessage[i]));
		}
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ZInputStream zInputStream = new ZInputStream(
					new ByteArrayInputStream(compressedMessage));

			byte[] buffer = new byte[1024];
			int len;
			// Reading stops on -1 at the end of the stream, and also on a read of 0.
			while ((len = zInputStream.read(buffer)) > 0) {
				byteArrayOutputStream.write(buffer, 0, len);
			}

			byteArrayOutputStream.close();
			zInputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Asks for the sign set as a WrappedMessage and decodes an exact WrappedMessage into a
	 * GetSignsResult; error results pass through unchanged, and a not-logged-in state is refused
	 * locally.
	 */
	public OperationResult GetSignsEncrypted(String setId, long lastRevision) {
		OperationResult operationResult;
		if (GetStatus() != ServerStatus.LoggedIn) {
			String errorMessage = context
					.getResources()
					.getString(R.string.server_connection_not_logged_in);
			operationResult = new ErrorMessage(
					OperationResults.NotLoggedIn, errorMessage);
		} else {
			operationResult = this.doServiceOperation(POSITION_SERVICE,
					SERVER_METHOD_GET_ROAD_SIGNS_ENCRYPTED, new GetSignsMessage(setId,
							lastRevision), WrappedMessage.class);

			if (operationResult.getClass() == WrappedMessage.class) {
				WrappedMessage message = (WrappedMessage) operationResult;
				operationResult = unWrapCompressedMessage(
						message, GetSignsResult.class);
			}
		}
		return operationResult;
	}

	private String get64encodedString(String s) {
		byte[] strBytes;
		try {
			// Characters outside ISO-8859-1 become '?' in these bytes.
			strBytes = s.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		byte[] encodedZipBytes = nativeEncodeMessage(strBytes, getIv(), 0);
		// Base64.DEFAULT inserts a line break every 76 output characters.
		return Base64.encodeToString(encodedZipBytes, Base64.DEFAULT);
	}

	private WrappedMessage wrapMessage(Object message) {

		WrappedMessage wrappedMessage;
		if (gson == null) {
			wrappedMessage = null;
		} else {
			String jsonString = gson.toJson(message);
			String encodedString = get64encodedString(jsonString);
			
			// The length given is that of the Base64 text, line breaks included.
			wrappedMessage = new WrappedMessage(encodedString, encodedString.length());
		}

		return wrappedMessage;
	}

	/**
	 * Reverses the server's wrapping: Base64 decode, native decode with the token IV, zlib
	 * inflate, then Gson parse into returnClass. An IllegalStateException from decoding sets
	 * ServerUnvailable and returns Failed.
	 */
	private OperationResult unWrapCompressedMessage(WrappedMessage message,
			Class<?> returnClass) {
		OperationResult operationResult = null;

		byte[] encryptedData = Base64
				.decode(message.Content, Base64.DEFAULT);

		byte[] compressedData;
		try {
			compressedData = nativeDecodeMessage(encryptedData, getIv(), 0);
		} catch (IllegalStateException e) {
			SetStatus(ServerStatus.ServerUnvailable);
			String msg = String.format("Decryption error: %s", e.getMessage());
			operationResult = new ErrorMessage(
					OperationResults.Failed, msg);
			return operationResult;
		}
		
		byte[] stringData = uncompressData(compressedData);

		// Uses the platform default charset.
		String jsonString = new String(stringData);

		if (gson == null) {
			operationResult = new ErrorMessage(
					OperationResults.Failed, "Shutdown in progress");
		} else {
			operationResult = (OperationResult) gson.fromJson(jsonString, returnClass);
		}

		return operationResult;
	}

	/**
	 * Stops the threads before clearing gson, context and preferences. After this, GetTip and
	 * GetMessage wait about 29 seconds and return null, and wrapMessage returns null.
	 */
	@Override
	public void shutdown() {
		stop();

		if (DataExchanger.eventSink != null)
			DataExchanger.eventSink.unRegisterEventHandler(this);
		defaultSharedPreferences = null;
		gson = null;
		context = null;
		try {
			nativeRelease();
		} catch (UnsatisfiedLinkError ex) {
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this,
					SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE, String.format(
							"%s at %d", ex.getMessage(), 3)));
		}
	}

	/**
	 * If native loading failed, only raises INCOMPATIBLE_DEVICE. Otherwise registers for events
	 * and, when server connection is enabled, starts new threads; calling it again replaces the
	 * fields, so old loops end at their next identity check.
	 */
	@Override
	public void start() {

		if (unsatisfiedLinkError != null) {
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this,
					SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE,
					unsatisfiedLinkError));
		} else {

			DataExchanger.eventSink.registerEventHandler(this);

			if (defaultSharedPreferences != null) {

				doServerConnection = defaultSharedPreferences
						.getBoolean(PreferenceKeys.DO_SERVER_CONNECTION, true);

				if (doServerConnection) {
					connectionThread = new Thread(new ConnectionManager(),
							THREAD_NAME_CONNECTION_MANAGER);
					connectionThread.start();

					uploadWorkerThread = new Thread(new UploadWorker(),
							THREAD_NAME_UPLOAD_WORKER);
					uploadWorkerThread.start();

				} else {
					stop();
				}
			}
		}
	}

	/**
	 * Works when the fields are null, so it can run before start; it always ends by setting Off.
	 */
	@Override
	public void stop() {

		if (connectionThread != null) {
			connectionThread.interrupt();
		}
		if (uploadWorkerThread != null) {
			uploadWorkerThread.interrupt();
		}
		// Clearing the fields ends loops that were busy in a request when the interrupt arrived.
		connectionThread = null;
		uploadWorkerThread = null;
		SetStatus(ServerStatus.Off);
	}

	/**
	 * Only DO_SERVER_CONNECTION is handled, and only an actual change starts or stops the threads;
	 * a null id throws NullPointerException.
	 */
	private void sharedPreferenceChanged(String id) {
		if (id.equals(PreferenceKeys.DO_SERVER_CONNECTION)) {
			boolean newDoServerConnection = defaultSharedPreferences.getBoolean(
					PreferenceKeys.DO_SERVER_CONNECTION, true);
			if (newDoServerConnection != doServerConnection) {
				doServerConnection = newDoServerConnection;
				if (doServerConnection) {
					start();
				} else {
					stop();
				}
			}
		}
	}

	/**
	 * Handles only PREFERENCE_CHANGED, whose value must be a String key, and always returns false.
	 */
	@Override
	public boolean onEvent(EventArgs eventArgs) {
		if (eventArgs.getClass() == SystemEventArgs.class) {
			SystemEventArgs args = (SystemEventArgs) eventArgs;
			switch (args.systemEventType) {
			case PREFERENCE_CHANGED:
				sharedPreferenceChanged((String) args.value);
				break;

			}
		}

		return false;
	}

}
