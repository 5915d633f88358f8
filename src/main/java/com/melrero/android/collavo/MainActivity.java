/*
 * Runs a watch screen that starts or stops remote recording from a button tap or a spoken keyword,
 * and sends each choice as a path-only message to every connected node. onCreate closes the
 * activity at once unless the launching intent carries the record extra; otherwise it wires the
 * buttons once the stub inflates its layout and builds the API client, which onStart connects.
 * Listening begins only after the client connects. listeningVoice is called again after every send
 * and after most recognizer errors, so recognition runs as a loop that builds a new recognizer
 * each round. The clicked and micActivated flags are shared by the buttons and the voice listener,
 * so both routes keep the same state.
 */
package com.melrero.android.collavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

/**
 * Main class, when we listen notification from phone, we open this class :)
 */
public class MainActivity extends Activity {

	/**
	 * TAG for logcat
	 */
	private static final String TAG = "Main wear";

	/**
	 * Build notification path
	 */
	public static final String NOTIFICATION_RECORD_PATH = "/start/video";

	/**
	 * Build notification stop path
	 */
	public static final String NOTIFICATION_RECORD_STOP = "/stop/video";
	
	/**
	 * Extra title for notification
	 */
	public static final String EXTRA_RECORD_TITLE = "record";
	
	/**
	 * Main button record
	 */
	private Button record;

	/**
	 * Info button record
	 */
	private Button info;

	/**
	 * Micro activation button
	 */
	private Button micActive;
	
	/**
	 * Micro background, blink if voice
	 */
	private ImageView mic;

	/**
	 * State to disabled or enabled start/stop listening
	 */
	private boolean micActivated;

	/**
	 * Stop/start record click
	 */
	private boolean clicked;

	/**************************
	 * VOICE
	 ***********/

	Intent speechRecognizerIntentObj;
	/**
	 * Replaced on every listeningVoice call while the mic is active, and set to null when the mic
	 * is switched off, so the null checks elsewhere know there is nothing left to stop.
	 */
	SpeechRecognizer speechRecognizerObj;
	SpeechListener speechListenerObj;

	// Run speech to text dialog.
	private static final int SPEECH_REQUEST_CODE = 0;
	/************************/

	/**
	 * Google Api Client
	 */
	private GoogleApiClient mGoogleApiClient;

	// #region Listener voice

	private class SpeechListener implements RecognitionListener {

		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			// Makes the mic overlay blink with the voice: it shows only while the input level is
			// above 7 dB, so a value of 9.2 shows it and 3.0 hides it.
			if (rmsdB > 7f) {
				mic.setVisibility(View.VISIBLE);
			} else {
				mic.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
			// Hides the overlay at the end of speech so it doesn't stay lit from the last loud
			// sample.
			mic.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onError(int error) {
			// Only used in the log line below, and stays empty for codes the switch does not list.
			String mError = "";

			// Most errors restart listening to keep the loop going. Insufficient permissions and
			// recognizer busy do not, so after those listening stays stopped until onResume, a mic
			// toggle, a reconnect or a send calls listeningVoice again.
			switch (error) {
			case SpeechRecognizer.ERROR_AUDIO:
				mError = " audio";
				listeningVoice();
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				mError = " client";
				listeningVoice();
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				mError = " insufficient permissions";
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				Toast.makeText(getApplicationContext(), " No network... ",
						Toast.LENGTH_SHORT).show();
				listeningVoice();
				// Returns early, so network errors show a toast but never reach the log line.
				return;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				mError = " network timeout";
				Toast.makeText(getApplicationContext(), " Try again... ",
						Toast.LENGTH_SHORT).show();
				listeningVoice();
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				mError = " no match";
				listeningVoice();
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				mError = " recogniser busy";
				Toast.makeText(getApplicationContext(), " Try again... ",
						Toast.LENGTH_LONG).show();
				break;
			case SpeechRecognizer.ERROR_SERVER:
				mError = " server";
				listeningVoice();
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				mError = " speech time out";
				listeningVoice();
				break;
			}
			Log.i(TAG, "Error: " + error + " - " + mError);

		}

		@Override
		public void onResults(Bundle results) {
			// Holds up to five candidate phrases, the limit set by EXTRA_MAX_RESULTS in
			// listeningVoice.
			ArrayList<String> mResults = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// With no result list, listening is not restarted.
			if (mResults == null)
				return;

			Log.i("Listener", "Results :" + mResults);

			// Build a list of strings to be recognised
			ArrayList<String> startWords = new ArrayList<String>();
			// Matching compares whole phrases after lowercasing, so "Record" matches but "record
			// now" does not.
			startWords.add("record"); // english
			startWords.add("start"); // english
			startWords.add("enregistrer"); // french
			startWords.add("녹화"); // korean
			startWords.add("시작"); // korean
			startWords.add("レコード"); // japan
			startWords.add("録画"); // japan

			ArrayList<String> stopWords = new ArrayList<String>();
			stopWords.add("stop");
			stopWords.add("그만");
			stopWords.add("중지");
			stopWords.add("停止");
			stopWords.add("ストップ");

			// Looking if this result exist in our list
			for (int i = 0; i < mResults.size(); i++) {
				String result = mResults.get(i);
				// Candidates are checked in order and the first start or stop word wins; for
				// ["star", "start"] the second candidate starts recording.
				if (startWords.contains(result.toLowerCase())) {
					record.setBackgroundResource(R.drawable.recording);
					// Same state change as a button tap that starts recording, so the next tap on
					// the button sends stop.
					clicked = false;
					// sendMessageStart also restarts listening, so no separate listeningVoice call
					// is needed before returning.
					sendMessageStart();
					return;
				} else if (stopWords.contains(result.toLowerCase())) {
					record.setBackgroundResource(R.drawable.standby);
					clicked = true;
					sendMessageStop();
					return;
				}
			}
			// No candidate matched, so the first one is echoed back as a question and listening
			// starts again.
			Toast.makeText(getApplicationContext(),
					"\"" + mResults.get(0) + "\" ?", Toast.LENGTH_LONG).show();
			listeningVoice();
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	}

	// #endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Without the record extra, the activity closes at once and builds no API client.
		if (getIntent() == null || !getIntent().hasExtra(EXTRA_RECORD_TITLE)) {
			finish();
		} else {

			// Initiation widget GUI
			clicked = true;
			// clicked set to true means standby, so the first tap starts recording. micActivated
			// set to true means listening begins as soon as the client connects.
			micActivated = true;

			final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
			// The views exist only after the stub inflates its layout, so every lookup and
			// listener is set inside this callback. Until it runs, record, info, micActive and mic
			// are null.
			stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
				@Override
				public void onLayoutInflated(WatchViewStub stub) {
					// Initiation widget GUI
					record = (Button) stub.findViewById(R.id.record);
					info = (Button) stub.findViewById(R.id.info);
					micActive = (Button) stub.findViewById(R.id.micActive);
					mic = (ImageView) stub.findViewById(R.id.mic);
					// Kept hidden until the voice level rises above the threshold in onRmsChanged.
					mic.setVisibility(View.INVISIBLE);

					// Click knappen
					if (getIntent().hasExtra(EXTRA_RECORD_TITLE)) {

						record.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Toggles between start and stop, switching the button image to
								// match the message sent.
								if (clicked) {
									record.setBackgroundResource(R.drawable.recording);
									clicked = false;
									sendMessageStart();
								} else {
									record.setBackgroundResource(R.drawable.standby);
									clicked = true;
									sendMessageStop();
								}
							}
						});

						info.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog's OK button does nothing beyond closing the dialog.
								new AlertDialog.Builder(MainActivity.this)
										.setTitle(
												getString(R.string.dialog_title))
										.setMessage(
												getString(R.string.dialog_message))
										.setPositiveButton("Ok",
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														// Don't do anything
													}
												}).setIcon(android.R.drawable.ic_dialog_alert).show();
							}
						});

						micActive.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Switching the mic off releases the recognizer completely rather
								// than just pausing it. Switching it back on builds a new one
								// through listeningVoice.
								if (micActivated) {
									micActive
											.setBackgroundResource(R.drawable.s_sensor_inact);
									micActivated = false;
									// For battery :-/
									if (speechRecognizerObj != null) {
										speechRecognizerObj.destroy();
										// Setting the field to null lets onPause, onStop and
										// onDestroy skip a recognizer that has already been
										// released.
										speechRecognizerObj = null;
									}
								} else {
									micActive
											.setBackgroundResource(R.drawable.s_sensor_act);
									micActivated = true;
									// Does nothing while the client is disconnected.
									listeningVoice();
								}
							}
						});
					}
				}
			});

			Log.i(TAG, "Connexion..");
			// The client is only built here; onStart connects it.
			initGoogleApiClient();
		}
	}

	// #region Sound migration

	/**
	 * Returns the device language if supported, English otherwise.
	 * 
	 * @return String Locale
	 */
	public String getLocaleLanguage() {
		// Returns the device language when LocalLanguage supports it, and "en" otherwise.
		return LocalLanguage.getLocale();
	}

	/**
	 * Listening to sound
	 */
	private void listeningVoice() {

		// If not connected, nothing to do, if we activate speech, no possible
		// to send a message too !
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected())
			return;

		// If we need speech ...
		if (micActivated) {

			// Clearing the intent makes the block below rebuild it on every call, so the language
			// extras follow the current device locale.
			if (speechRecognizerIntentObj != null)
				speechRecognizerIntentObj = null;

			// The previous recognizer is let go before a new one takes its place.
			if (speechRecognizerObj != null)
				speechRecognizerObj.destroy();
			// A new recognizer is created every round; the previous one is destroyed just above.
			speechRecognizerObj = SpeechRecognizer
					.createSpeechRecognizer(getApplicationContext());

			speechRecognizerObj.setRecognitionListener(new SpeechListener());
			if (speechRecognizerIntentObj == null) {
				speechRecognizerIntentObj = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				// default language for speech :
				speechRecognizerIntentObj.putExtra(
						RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Every language extra uses the same code, for example "fr" on a French device or
				// "en" for a language outside the supported list, such as "de".
				speechRecognizerIntentObj.putExtra(
						RecognizerIntent.EXTRA_LANGUAGE, getLocaleLanguage());
				speechRecognizerIntentObj.putExtra(
						"android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES",
						new String[] { getLocaleLanguage() });
				speechRecognizerIntentObj.putExtra(
						RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
						getLocaleLanguage());
				speechRecognizerIntentObj.putExtra(
						RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
						getLocaleLanguage());

				speechRecognizerIntentObj.putExtra("calling_package",
						getApplication().getPackageName());

				// Caps the candidate list that onResults scans at five phrases.
				speechRecognizerIntentObj.putExtra(
						RecognizerIntent.EXTRA_MAX_RESULTS, 5);

			}
			try {
				// A failure here is only logged, and the loop stays stopped until something calls
				// listeningVoice again.
				speechRecognizerObj.startListening(speechRecognizerIntentObj);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		// No voice, so no listen (activate localized record it freeze)
		else {
			// With the mic off, any leftover recognizer is released.
			if (speechRecognizerObj != null) {
				speechRecognizerObj.destroy();
				speechRecognizerObj = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (speechRecognizerObj != null) {
			// Stops listening but keeps the recognizer; onResume replaces it with a new one.
			speechRecognizerObj.stopListening();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Does nothing if the client isn't connected yet; onConnected starts listening in that
		// case.
		listeningVoice();
	}

	// #endregion

	// #Region Send Message

	/**
	 * Send message record start to wear or phone
	 */
	private void sendMessageStart() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// The node lookup is asynchronous, so the message goes out after this method has
			// already returned.
			Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
					.setResultCallback(
							new ResultCallback<NodeApi.GetConnectedNodesResult>() {
								@Override
								public void onResult(
										NodeApi.GetConnectedNodesResult result) {
									// The message carries no payload, so the path alone tells the
									// receiver to start.
									for (Node node : result.getNodes()) {
										Wearable.MessageApi
												.sendMessage(
														mGoogleApiClient,
														node.getId(),
														MainActivity.NOTIFICATION_RECORD_PATH,
														null); // no data to send
									}
									// Logged even when no nodes are connected, and without waiting
									// for the send results.
									Log.i(TAG, "Message sent.");
								}
							});
		}
		// Listening restarts at once, whether or not the client is connected, because
		// listeningVoice checks that itself.
		listeningVoice(); // Relaunch sound detection
	}

	/**
	 * Send message record stop to wear or phone
	 */
	private void sendMessageStop() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
					.setResultCallback(
							new ResultCallback<NodeApi.GetConnectedNodesResult>() {
								@Override
								public void onResult(
										NodeApi.GetConnectedNodesResult result) {
									// The message carries no payload, so the path alone tells the
									// receiver to stop.
									for (Node node : result.getNodes()) {
										Wearable.MessageApi
												.sendMessage(
														mGoogleApiClient,
														node.getId(),
														MainActivity.NOTIFICATION_RECORD_STOP,
														null); // no data to send
									}
									Log.i(TAG, "Message sent.");
								}
							});
		}
		// Restarts listening so the next spoken command can be heard.
		listeningVoice(); // Relaunch sound detection
	}

	// #End region

	// #region Api Client

	/**
	 * Connection with google api
	 */
	private void initGoogleApiClient() {
		// Each activity instance has its own client, so an older instance that is destroyed later
		// does not disconnect this one.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						Log.i(TAG, "Connected");
						// This is the first point at which listening can start, because
						// listeningVoice returns early until the client is connected.
						listeningVoice(); // Listening to sound only of we are
											// connected
					}

					@Override
					public void onConnectionSuspended(int cause) {
						// Only logged; no reconnect is attempted here.
						Log.i(TAG, "onConnectionSuspended: " + cause);
					}
				})
				.addOnConnectionFailedListener(
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(
									ConnectionResult result) {
								// Only logged, so a failed connection leaves voice control off.
								Log.i(TAG, "onConnectionFailed: " + result);
							}
						}).addApi(Wearable.API).build();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the recognizer for good; onStop has only stopped it.
		if (speechRecognizerObj != null)
			speechRecognizerObj.destroy();

		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connecting is asynchronous, and onConnected reports the result later.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {

		// Disconnecting the client stops voice commands from sending until onStart connects it
		// again.
		mGoogleApiClient.disconnect();

		if (speechRecognizerObj != null)
			speechRecognizerObj.stopListening();

		super.onStop();
	}
	// #endregion
}
