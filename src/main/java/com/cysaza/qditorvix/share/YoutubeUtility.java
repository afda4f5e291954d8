/*
 * Uploads a local video to YouTube for the first Google account on the device and reports results
 * to a caller's Handler. authorizeNew runs GoogleAuthThread, which stores an OAuth token in
 * m_accessToken and posts MSG_AUTH_COMPLETE or an error message through YoutubeAuthListener.
 * uploadVideo runs FileUpThread, which builds a credential from that token, performs a resumable
 * insert and posts MSG_UPLOAD_COMPLETE with the video id or MSG_UPLOAD_ERROR through
 * FileUpListener. Authorization has to finish before uploading, because the upload reads the
 * token. cancel suppresses every later Handler message but does not stop a running thread.
 */
package com.cysaza.qditorvix.share;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YoutubeUtility {

	/**
	 * Static, so it is shared across instances and overwritten by each upload thread.
	 */
	private static YouTube youtube;
	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = new JacksonFactory();

	/**
	 * The oauth2: prefix is the scope form that GoogleAuthUtil.getToken expects.
	 */
	private static final String YOUTUBE_UPLOAD_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.upload";

	private final static String URL_UPLOADVIDEO_INFO = "https://gdata.youtube.com/feeds/api/videos";

	/**
	 * Generic video MIME type sent with the upload content.
	 */
	private static String VIDEO_FILE_FORMAT = "video/*";

	private Context m_context = null;
	private Handler mHandler = null;
	private String m_videoPath = "";
	private static String TAG = "SocialYoutube";
	/**
	 * ERR_FILE_LOST and UPLOAD_RUN are return codes of uploadVideo, and ERR_UNKNOWN is passed to
	 * FileUpListener.onError.
	 */
	public static final int ERR_UNKNOWN = 100;
	public static final int ERR_FILE_LOST = 101;
	public static final int UPLOAD_RUN = 102;
	public static final int REQUEST_ACCOUNT_PICKER = 1;
	/**
	 * Request code used with startActivityForResult when Google needs the user to grant consent.
	 */
	public static final int REQUEST_AUTHORIZATION = 2;
	/**
	 * Values placed in Message.what for the caller's Handler.
	 */
	public static final int MSG_AUTH_COMPLETE = 107;
	public static final int MSG_AUTH_YOUTUBE_ERROR = 108;
	public static final int MSG_AUTH_GOOGLEUSER_ERROR = 109;
	public static final int MSG_UPLOAD_COMPLETE = 121;
	public static final int MSG_UPLOAD_ERROR = 120;

	/**
	 * Checked by each listener callback before it posts to the Handler. It is never reset, so once
	 * set the instance stays silent.
	 */
	private boolean m_cancel = false;
	public static final String APP_KEY = "YOUR_API_KEY";
	public static final String APP_SECRET = "YOUR_CLIENT_SECRET";

	/**
	 * Written by GoogleAuthThread on success and read by getYoutube. It is null until
	 * authorization completes.
	 */
	public String m_accessToken = null; // accesstoken

	public YoutubeUtility(Context context,
			Handler handler) {
		m_context = context;
		mHandler = handler;
	}

	public void cancel() {
		m_cancel = true;
	}

	public void authorizeNew() {
		GoogleAuthThread authThread = new GoogleAuthThread(m_context,
				new YoutubeAuthListener());
		authThread.start();
	}

	/**
	 * Returns ERR_FILE_LOST for an empty path or a missing file. Otherwise it starts FileUpThread
	 * and returns UPLOAD_RUN at once, and the real outcome arrives later as a Handler message. A
	 * null path throws NullPointerException at equals.
	 */
	public int uploadVideo(String videoPath) {

		int res = ERR_FILE_LOST;
		m_videoPath = videoPath;
		if (!m_videoPath.equals("")) {
			File video = new File(m_videoPath);
			if (video.exists()) {
				FileUpThread youtubeThread;
				youtubeThread = new FileUpThread(new FileUpListener());
				youtubeThread.start();

				res = UPLOAD_RUN;
			}
		}

		return res;
	}

	/**
	 * Builds a GoogleCredential with the shared transport and JSON factory. No token is set here.
	 */
	private Credential createCredential() {
		GoogleCredential.Builder finalCredential = new GoogleCredential.Builder();
		finalCredential.setTransport(HTTP_TRANSPORT);
		finalCredential.setJsonFactory(JSON_FACTORY);
		finalCredential.setClientSecrets(APP_SECRET, APP_KEY);

		return finalCredential.build();
	}

	private YouTube getYoutube() {
		Credential credential = createCredential();
		// Attaches whatever token the auth thread stored, so authorizeNew must have completed
		// before this runs.
		credential.setAccessToken(m_accessToken);
		YouTube youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY,
				credential).setApplicationName("Qditorproluno").build();
		return youtube;
	}

	/**
	 * Runs on the upload thread and turns results into Handler messages, which sendMessage
	 * delivers on the Handler's own thread.
	 */
	public class FileUpListener {
		public void onComplete(Bundle paramBundle) {
			Log.d(TAG, "WeiboFileUpListener onComplete!,");
			if (m_cancel) {
				Log.e(TAG, "User canceled operation.");
			} else {

				// A null bundle posts nothing.
				if (paramBundle == null) {
					return;
				} else {
					String video_id = paramBundle.getString("video_id");
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_UPLOAD_COMPLETE;
					// The caller receives the new video id as a String in msg.obj.
					msg.obj = video_id;
					mHandler.sendMessage(msg);
					Log.d(TAG, "video_id =" + video_id);
				}
			}
		}

		/**
		 * nError is only logged; the posted message carries no code.
		 */
		public void onError(int nError) {
			if (m_cancel) {
				Log.e(TAG, "User canceled operation.");
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_UPLOAD_ERROR;
				mHandler.sendMessage(msg);
				Log.e(TAG, "WeiboFileUpListener onError!, nError=" + nError);
			}
		}
	}

	private class FileUpThread extends Thread {
		private FileUpListener m_listener;

		public FileUpThread(FileUpListener listener) {
			m_listener = listener;
		}

		public void run() {
			try {
				youtube = getYoutube();

						File videoFile = new File(m_videoPath);

						// Add extra information to the video before uploading.
						Video videoObjectDefiningMetadata = new Video();

						// Set the video to be publicly visible. Other
						// supporting settings are "unlisted" and "private."
						VideoStatus status = new VideoStatus();
						status.setPrivacyStatus("public");
						videoObjectDefiningMetadata.setStatus(status);

						// We set a majority of the metadata with the
						// VideoSnippet object.
						VideoSnippet snippet = new VideoSnippet();

						// The title is the file name after the last slash, so /sdcard/a/clip.mp4
						// gives clip.mp4. A path without a slash keeps the whole string, because
						// lastIndexOf returns -1 and substring starts at 0.
						snippet.setTitle(m_videoPath.substring(m_videoPath
								.lastIndexOf("/") + 1));
						snippet.setDescription("Qditor Video");

						// Set your keywords.
						List<String> tags = new ArrayList<String>();
						tags.add("mobile");
						tags.add("Qditor");

						snippet.setTags(tags);

						// Set completed snippet to the video object.
						videoObjectDefiningMetadata.setSnippet(snippet);

						InputStreamContent mediaContent = new InputStreamContent(
								VIDEO_FILE_FORMAT, new BufferedInputStream(
										new FileInputStream(videoFile)));
						// The exact length tells the resumable uploader the total size up front.
						mediaContent.setLength(videoFile.length());

						// The upload command includes: 1. Information we want
						// returned after file is successfully uploaded. 2.
						// Metadata describing the file we are uploading.
						// 3. Media content describing the bytes to upload and
						// its mime-type.
						YouTube.Videos.Insert videoInsert = youtube.videos()
								.insert("snippet,statistics,status",
										videoObjectDefiningMetadata,
										mediaContent);

						// Set the upload type.
						MediaHttpUploader uploader = videoInsert
								.getMediaHttpUploader();

						// Use the resumable (chunked) upload instead of a
						// direct upload.
						uploader.setDirectUploadEnabled(false);

						// Upload in chunks of 1 MB.
						uploader.setChunkSize(1024 * 1024);

						// Blocks until every chunk is sent. With direct upload off and 1 MB
						// chunks, a 5 MB file goes up in five chunks.
						String videoId = videoInsert.execute().getId();

						if (videoId == null) {
							Log.d(TAG, "returned null videoId");
							m_listener.onError(ERR_UNKNOWN);
						} else {
							Bundle paramBundle = new Bundle();
							paramBundle.putString("video_id", videoId);
							m_listener.onComplete(paramBundle);
						}

			} catch (GoogleJsonResponseException e) {
				Log.d(TAG, "GoogleJsonResponseException code: "
						+ e.getStatusCode() + " : "
						+ e.getStatusMessage());
				e.printStackTrace();
				m_listener.onError(ERR_UNKNOWN);
			} catch (IOException e) {
				Log.d(TAG, "IOException: " + e.getMessage());
				e.printStackTrace();
				m_listener.onError(ERR_UNKNOWN);
			} catch (Throwable t) {
				Log.d(TAG, "Throwable: " + t.getMessage());
				t.printStackTrace();
				m_listener.onError(ERR_UNKNOWN);
			}
		}
	}

	// Authorization thread
	private class GoogleAuthThread extends Thread {
		/**
		 * Context used to look up the Google accounts.
		 */
		private Context m_context;

		/**
		 * Authorization Listener.
		 */
		private YoutubeAuthListener m_listener;

		public GoogleAuthThread(Context context, YoutubeAuthListener listener) {
			m_context = context;
			m_listener = listener;
		}

		// Gets an access token for the first Google account on the device
		public void run() {
			// When several Google accounts exist, only the first is used.
			Account[] accounts = AccountManager.get(m_context)
					.getAccountsByType("com.google");
			// With no Google account, MSG_AUTH_GOOGLEUSER_ERROR is posted.
			if (accounts.length == 0) { // if there is no google user
				Log.d(TAG, "No google user.");
				m_listener.onError();
				return;
			}
			try {
				// getToken blocks on the network, which is why it runs on this thread. If consent
				// is needed, the exception's intent is started with REQUEST_AUTHORIZATION and no
				// Handler message is posted. That path requires the context to be an Activity.
				m_accessToken = GoogleAuthUtil.getToken(m_context,
						accounts[0].name, YOUTUBE_UPLOAD_SCOPE);

				m_listener.onComplete();
			} catch (UserRecoverableAuthException e) {
				((Activity) m_context).startActivityForResult(e.getIntent(),
						REQUEST_AUTHORIZATION);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("error", "Exception: " + e.getMessage());
				// Other failures post MSG_AUTH_YOUTUBE_ERROR with the exception in msg.obj.
				m_listener.onException(e);
			}
		}
	}

	// Auth listener
	public class YoutubeAuthListener {
		/**
		 * Called on the auth thread after a token was stored; the caller can start uploadVideo
		 * once MSG_AUTH_COMPLETE arrives.
		 */
		public void onComplete() {

			Log.d(TAG, "YoutubeAuthListener onComplete");
			Log.e(TAG, "WORK_YOUTUBE onAuthComplete");

			if (m_cancel) {
				Log.e(TAG, "User canceled operation.");
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_AUTH_COMPLETE;
				mHandler.sendMessage(msg);
			}
		}

		public void onError() {

			Log.d(TAG, "YoutubeAuthListener error");

			if (m_cancel) {
				Log.e(TAG, "User canceled operation.");
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_AUTH_GOOGLEUSER_ERROR;
				mHandler.sendMessage(msg);
			}
		}

		/**
		 * The exception object is passed along so the caller's Handler can inspect the cause.
		 */
		public void onException(Exception e) {

			Log.d(TAG, "YoutubeAuthListener error");

			if (m_cancel) {
				Log.e(TAG, "User canceled operation.");
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_AUTH_YOUTUBE_ERROR;
				msg.obj = e;
				mHandler.sendMessage(msg);
			}
		}
	}
}
