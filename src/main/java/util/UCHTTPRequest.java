/*
 * Runs one HTTP request on a shared background pool and reports the outcome once through a
 * callback, leaving all results in the object's public fields. start() first asks an optional
 * authorization provider for a header through authHelper, then startNoAuthorizationRequired()
 * queues a worker that connects, sends a body for non-GET methods, reads the status, headers and
 * body, and may retry. report() calls the callback on the worker thread, or posts it to optHandler
 * when one is configured. Set callback, the URL and the request fields before start(), since the
 * worker and report() read them without copying.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.briveza.extra.BoolRef;
import com.briveza.extra.StringRef;
import com.briveza.log.UcLog;
import com.briveza.os.DroidTweaks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UCHTTPRequest {

	/**
	 * Codes 601 to 603 lie outside the HTTP range and are written into responseHttpStatusCode. 601
	 * means the size limit was exceeded, 602 means the pool rejected the task, and 603 means the
	 * authorization provider reported failure.
	 */
	public static final int HTTP_CUSTOMSTATUS_TOOBIG = 601;
	public static final int HTTP_CUSTOMSTATUS_CANNOTSTART = 602;
	public static final int HTTP_CUSTOMSTATUS_AUTH_ERROR = 603;
	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_PUT = "PUT";
	public static final String REQUEST_METHOD_POST = "POST";
	public static final String REQUEST_METHOD_DELETE = "DELETE";
	private static final int QUEUE_MAX_SIZE = 100;

	/**
	 * The static queue and pool are shared by every request in the process. With a bounded
	 * ArrayBlockingQueue, threads beyond the 3 core threads start only once all 100 slots are
	 * full. When 5 threads are busy and 100 tasks wait, execute() throws and the request reports
	 * 602.
	 */
	private static final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(QUEUE_MAX_SIZE , true);
	private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS, workQueue);

	//-------------------------------------------------------------------------
	public static interface UCHTTPRequestCallback {
		public void onHttpResult(UCHTTPRequest e);
	}

	//-------------------------------------------------------------------------
	public static interface UCRequestAuthorizationConsumer {
		public void onAuthorizationHeaderReady(String ae, boolean error);
	}

	//-------------------------------------------------------------------------
	public static interface UCRequestAuthorizationProvider {
		public void onAuthorizationHeaderQuery(UCRequestAuthorizationConsumer r);
		public void onAuthorizationNeedInvalidate();
	}

	/**
	 * The provider receives this adapter instead of the request itself, and may call it back on
	 * any thread. The call continues through the private onAuthorizationHeaderReady.
	 */
	private UCRequestAuthorizationConsumer authHelper = new UCRequestAuthorizationConsumer() {
		@Override
		public void onAuthorizationHeaderReady(String ae, boolean error) {
			UCHTTPRequest.this.onAuthorizationHeaderReady(ae, error);
		}
	};

	//-------------------------------------------------------------------------
	public UCHTTPRequestCallback callback;
	public String requestUrl;
	public String requestMethod = REQUEST_METHOD_GET;
	protected Handler optHandler = null;
	public boolean success = false;
	public boolean debugPrintResponse = false;
	public boolean disallow401Retry=false;		//if not set: authorization provider may support transparent retry on 401
	public String responseErrorText = null;
	public HashMap<String, String> requestHeaders;
	public HashMap<String, String> responseHeaders;
	public byte[] requestBodyPrepared;
	public String requestBodyDataFile;
	public String optSaveResponseAs;//if specified, the response will be written to file
	public byte[] responseDataIfNotSaved;//if !optSaveResponseAs, then binary data is stored here
	public int responseHttpStatusCode = 0;
	/**
	 * 10*1024*1024 = 10,485,760 bytes. The limit is checked against Content-Length and again
	 * against the bytes actually copied.
	 */
	public int maxResultSize = 10*1024*1024; //limit result size
	public boolean errorTooBig = false;//true if server returned too much data
	/**
	 * tryNo is shared by 401 retries and status-0 retries and is never reset, so a reused request
	 * object keeps its count across start() calls.
	 */
	private int tryNo;	//retry counter
	public UCRequestAuthorizationProvider authorizationProvider;
	/**
	 * Counts every header delivery, failed ones included. A 401 retry needs fewer than 2, so after
	 * the first delivery only one re-query on 401 is possible.
	 */
	private int authorizationAttempts;
	/**
	 * This runs during construction, while tagName and requestUrl are still null, so ID holds only
	 * the Object identity string. It does not include the tag or URL set later by the factories.
	 */
	protected String ID = toString();
	public Object tagObj;
	public int tagInt;
	public String tagName = null;
	public ArrayList tagArray;

	//-------------------------------------------------------------------------
	public String toString() {
		// With tagName "login" the result begins "[login] ", followed by the identity string, then
		// the method and URL once a URL is set.
		String name = "";
		if (tagName != null && tagName.length() > 0) {
			name = "[" + tagName + "] ";
		}
		if (requestUrl == null) {
			return name + super.toString();
		}
		else {
			return name + super.toString() + " " + requestMethod + " " + requestUrl;
		}
	}

	//-------------------------------------------------------------------------
	public String getResponse() {
		// Returns text only for a 2xx status with a non-empty body held in memory. When the body
		// was saved to a file, responseDataIfNotSaved stays null and this returns null.
		if (responseHttpStatusCode >= 200 && responseHttpStatusCode < 300 && responseDataIfNotSaved != null && responseDataIfNotSaved.length > 0) {
			return StringUtil.stringFromBytesUtf8(responseDataIfNotSaved);
		}
		return null;
	}

	//-------------------------------------------------------------------------
	public <T> T getResponseJson(Class<T> c) {
		String resp = getResponse();
		if (resp != null) {
			try {
				// Parses only the first JSON value. If it has another type than c, for example an
				// array body asked for as JSONObject.class, cast throws, the error is logged and
				// null is returned.
				Object x = new JSONTokener(resp).nextValue();
				if (x != null) {
					return c.cast(x);
				}
			}
			catch (Exception ex) {
				UcLog.ex(ex);
			}
		}
		return null;
	}

	//-------------------------------------------------------------------------
	public boolean setRequestBodyFromJson(JSONObject requestJson) {
		if (requestJson == null) {
			UcLog.e(ID, "Request JSON is null");
			return false;
		}
		// Must be called before start(). It forces POST, which overrides an earlier PUT or DELETE,
		// and sets the JSON content type header.
		requestBodyPrepared = JSON.toBytes(requestJson);
		if (requestBodyPrepared == null) {
			UcLog.e(ID, "Cannot encode request JSON");
			return false;
		}
		else {
			UcLog.d(ID, "Request JSON: " + requestJson);
		}
		requestMethod = REQUEST_METHOD_POST;
		addHeader("Content-Type", "application/json");
		return true;
	}

	//-------------------------------------------------------------------------
	public <T> T parseJson() {
		// The cast is unchecked, so a type mismatch surfaces as ClassCastException where the
		// caller assigns the result.
		return (T)parseContent(true);
	}

	//-------------------------------------------------------------------------
	public Object parseContent(boolean tryParseJson) {
		// Unlike getResponse, this accepts any status from 1 to 399. When JSON parsing fails, it
		// falls back to the raw string.
		if (responseHttpStatusCode > 0 && responseHttpStatusCode < 400 && responseDataIfNotSaved != null && responseDataIfNotSaved.length > 0) {
			String s = StringUtil.stringFromBytesUtf8(responseDataIfNotSaved);
			if (s != null && s.length() > 0) {
				if (tryParseJson) {
					try {
						return new JSONTokener(s).nextValue();
					}
					catch (Exception ex) {
						UcLog.ex(ex);
						return s;
					}
				}
				else {
					return s;
				}
			}
			return s;
		}
		return null;
	}


	//-------------------------------------------------------------------------
	protected UCHTTPRequest() {
	}

	//-------------------------------------------------------------------------
	public static UCHTTPRequest create() {
		return create(null);
	}

	//-------------------------------------------------------------------------
	public static UCHTTPRequest createNamed(String tag, String url, UCHTTPRequestCallback callback_) {
		UCHTTPRequest r = create(url);
		r.tagName = tag;
		r.callback = callback_;
		return r;
	}

	//-------------------------------------------------------------------------
	public static UCHTTPRequest create(String url) {
		UCHTTPRequest r = new UCHTTPRequest();
		r.requestUrl = url;
		return r;
	}

	//-------------------------------------------------------------------------
	/**
	 * Callback will be notified on the main thread
	 */
	public void configureCallbackMainThread() {
		// The callback is posted to the main looper, so it runs on the UI thread whichever worker
		// finished.
		optHandler = new Handler(Looper.getMainLooper());
	}

	//-------------------------------------------------------------------------
	/**
	 * Callback will be notified in this thread context
	 */
	public void configureCallbackThisThread() {
		// Handler() binds to the calling thread's Looper, so this must be called on a thread that
		// has one, or Android throws.
		optHandler = new Handler();
	}

	//-------------------------------------------------------------------------
	/**
	 * Callback invoked with specified handler context
	 * @param callbackHandler
	 */
	public void configureCallbackWithHandler(Handler callbackHandler) {
		optHandler = callbackHandler;
	}

	//-------------------------------------------------------------------------
	public void addHeader(String header, String value) {
		if (requestHeaders == null) {
			requestHeaders = new HashMap<String, String>();
		}
		// A repeated key replaces the old value, which is how a new Authorization header
		// overwrites the old one on a 401 retry.
		requestHeaders.put(header, value);
	}

	//-------------------------------------------------------------------------
	/** Starts request thread **/
	public UCHTTPRequest start(UCHTTPRequestCallback callback_) {
		this.callback = callback_;
		return start();
	}

	//-------------------------------------------------------------------------
	/** Starts request thread **/
	public UCHTTPRequest start() {
		// Only success is reset here. Status, error text and response data keep their earlier
		// values until the new attempt overwrites them.
		success = false;
		if (authorizationProvider != null) {
			UcLog.i(ID, "Starting request (auth): " + requestMethod + " " + requestUrl);
			authorizationProvider.onAuthorizationHeaderQuery(authHelper);
		}
		else {
			UcLog.i(ID, "Starting request: " + requestMethod + " " + requestUrl);
			startNoAuthorizationRequired();
		}
		return this;
	}

	//-------------------------------------------------------------------------
	/**
	 * Status 0 means no HTTP status was read; such attempts are restarted after 2000 ms from a
	 * background thread, up to five tries shared with the 401 retries through tryNo. Returns
	 * whether a retry was scheduled.
	 */
	private boolean retryWithoutStatus() {
		if (responseHttpStatusCode != 0 || tryNo >= 5) return false;
		tryNo++;
		UcLog.i(ID, "Retrying: " + tryNo);
		// The retry calls start(), so the authorization provider is queried again and
		// authorizationAttempts increases with each retry.
		DroidTweaks.runBackgroundThreadDelayed(new Runnable() {
			@Override
			public void run() {
				start();
			}
		}, 2000);
		return true;
	}

	private void report() {
		if (optHandler == null) {
			// callback must be non-null. Without a handler, it runs on the pool worker thread.
			callback.onHttpResult(this);
		}
		else {
			final UCHTTPRequest me = this;
			optHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onHttpResult(me);
				}
			});
		}
	}

	//-------------------------------------------------------------------------
	private void onAuthorizationHeaderReady(String providedAuthorizationHeader, boolean authFailed) {
		// When authorization fails, status becomes 603 and the result is reported with no network
		// call. An empty header proceeds without adding Authorization, but a header added by an
		// earlier attempt stays in requestHeaders.
		authorizationAttempts++;
		if (authFailed) {
			responseErrorText = "Request: cannot fetch authorization info";
			UcLog.e(ID, responseErrorText);
			responseHttpStatusCode = HTTP_CUSTOMSTATUS_AUTH_ERROR;
			report();
		}
		else {
			boolean hasAuth = providedAuthorizationHeader != null && providedAuthorizationHeader.length() > 0;
			if (hasAuth) {
				addHeader("Authorization", providedAuthorizationHeader);
			}
			UcLog.i(ID, "Request: running with authorization: " + (hasAuth ? 'Y' : 'N'));
			startNoAuthorizationRequired();
		}
	}

	//-------------------------------------------------------------------------
	private static void startBakingCookies() {
		// Installs a process-wide CookieManager once, so HttpURLConnection stores cookies and
		// sends them back on all later requests from any instance.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}

	//-------------------------------------------------------------------------
	private void startNoAuthorizationRequired() {
		startBakingCookies();

		Runnable oper = new Runnable() {
			@Override
			public void run() {
				UcLog.l(ID, "HTTP request: " + requestMethod + " " + requestUrl);
				final UCHTTPRequest me = UCHTTPRequest.this;
				boolean isNotGet = !REQUEST_METHOD_GET.equals(me.requestMethod);
				long begin = SystemClock.elapsedRealtime();

				HttpURLConnection conn = null;
				OutputStream fos = null;
				InputStream requestBodyStream = null;
				//set when a retry has been scheduled, the retried request reports instead
				boolean willRetry = false;
				try {
					URL url = new URL(me.requestUrl);
					conn = (HttpURLConnection)url.openConnection();
					// Both timeouts are 5000 ms. A timeout throws into the catch below, where a
					// status still 0 triggers a delayed retry.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);

					if (requestHeaders != null) {
						for (String header : me.requestHeaders.keySet()) {
							conn.setRequestProperty(header, me.requestHeaders.get(header));
						}
					}

					if (isNotGet) {
						conn.setDoOutput(true);
						conn.setRequestMethod(me.requestMethod);
						// Chunk length 0 selects the default chunk size, so the body length need
						// not be known up front. For GET, no method is set and the connection
						// default is used.
						conn.setChunkedStreamingMode(0);

						//content
						if (me.requestBodyPrepared != null && me.requestBodyPrepared.length > 0) {
							requestBodyStream = new ByteArrayInputStream(me.requestBodyPrepared);
						}
						else if (me.requestBodyDataFile != null && me.requestBodyDataFile.length() > 0) {
							File f = new File(me.requestBodyDataFile);
							if (f.exists()) {
								requestBodyStream = new BufferedInputStream(new FileInputStream(f));
							}
						}
						if (requestBodyStream != null) {
							OutputStream ostream = new BufferedOutputStream(conn.getOutputStream());
							FileIo.copyStream(requestBodyStream, ostream, false);
							ostream.close();
						}
					}

					// getResponseCode sends the request and waits for the reply. An IOException
					// here leaves the status unchanged and goes to the catch block.
					me.responseHttpStatusCode = conn.getResponseCode();
					String statusMessage = conn.getResponseMessage();

					UcLog.l(me.ID, "HTTP " + me.responseHttpStatusCode + ", " + statusMessage);

					// Example: the first header delivery sets authorizationAttempts to 1, a 401
					// arrives, the provider is invalidated and asked again, and this attempt
					// returns without reporting. If the retried attempt also gets 401,
					// authorizationAttempts is 2 and the failure is reported normally.
					if (me.responseHttpStatusCode == 401 && me.tryNo < 5 && me.authorizationAttempts < 2 && !me.disallow401Retry && me.authorizationProvider != null) {
						me.tryNo++;
						UcLog.i(me.ID, "Retrying [HTTP " + me.responseHttpStatusCode + "]: " + me.tryNo);
						me.authorizationProvider.onAuthorizationNeedInvalidate();
						me.authorizationProvider.onAuthorizationHeaderQuery(authHelper);
						willRetry = true;
						return;
					}

					boolean reportFallback;
					// For a non-2xx status the headers are still collected, but the body is
					// skipped and the result is reported with success false.
					if (me.responseHttpStatusCode >= 200 && me.responseHttpStatusCode < 300) {
						reportFallback = false;
					}
					else {
						UcLog.e(me.ID, "Failed [HTTP " + me.responseHttpStatusCode + "]");

						if (me.retryWithoutStatus()) {
							willRetry = true;
							return;
						}
						else if (me.responseHttpStatusCode == 403) {
							UcLog.w(me.ID, "No access!");
							UcLog.flush();
						}

						//try to fetch text body
						if (me.responseHttpStatusCode > 0) {
							//print request headers
							if (me.requestHeaders != null) {
								for (String header : me.requestHeaders.keySet()) {
									// The Authorization value is masked so the token never reaches
									// the log.
									String headerValue = "Authorization".equalsIgnoreCase(header) ? "***" : me.requestHeaders.get(header);
									UcLog.d(me.ID, "Header " + header + ": " + headerValue);
								}
							}

							BufferedReader reader = null;
							try {
								reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
								StringBuilder sb = new StringBuilder();
								while (true) {
									String line = reader.readLine();
									if (line != null) {
										sb.append(line);
										sb.append('\n');
									}
									else {
										break;
									}
								}

								me.responseErrorText = sb.toString();
								UcLog.e(me.ID, me.responseErrorText);
							}
							catch (Exception ex) {
								UcLog.ex(ex);
							}
							finally {
								FileIo.close(reader);
							}
						}
						reportFallback = true;
					}

					//---
					//try to read headers
					//---
					int ui = 0;
					// Headers are walked by index until getHeaderField returns null. Index 0 is
					// the status line, whose key is null; it becomes "" and is kept out of the
					// map. A repeated header name keeps only its last value.
					while (true) {
						String v = conn.getHeaderField(ui);
						if (v == null) {
							break;
						}
						String k = conn.getHeaderFieldKey(ui);
						if (k == null) {
							k = "";
						}
						if (me.responseHeaders == null) {
							me.responseHeaders = new HashMap<String, String>();
						}
						if (me.responseHttpStatusCode < 200 || me.responseHttpStatusCode >= 300) {
							UcLog.d(me.ID, k + ": " + v);
						}
						if (k != null && k.length() > 0 && v != null) {
							me.responseHeaders.put(k, v);
						}
						ui++;
					}

					if (reportFallback) {
						return;
					}

					//---
					//try to read contents
					//----

					//check size
					String contentLenStr = me.responseHeaders != null ? me.responseHeaders.get("Content-Length") : null;
					// The lookup is case-sensitive, so a lowercase "content-length" is missed and
					// 0 is used, leaving only the copy limit. A non-numeric value throws
					// NumberFormatException, and the request is reported with success false.
					long contentLength = contentLenStr != null ? Long.parseLong(contentLenStr.toString()) : 0;
					// Example: Content-Length 20971520 exceeds 10485760, so the status becomes
					// 601, errorTooBig is set, and the finally block reports without reading the
					// body.
					if (contentLength > maxResultSize) {
						UcLog.e(me.ID, "Size limit (" + maxResultSize + ") exceeded, contentLength " + contentLength);
						me.errorTooBig = true;
						me.responseHttpStatusCode = HTTP_CUSTOMSTATUS_TOOBIG;
						return;
					}

					OutputStream ostream;
					// When optSaveResponseAs is non-empty, any existing file is deleted and the
					// body is streamed into it; otherwise it is buffered in memory. Either way fos
					// holds the stream so the finally block closes it.
					boolean savingToTif = me.optSaveResponseAs != null && me.optSaveResponseAs.length() > 0;
					if (savingToTif) {
						File f = new File(me.optSaveResponseAs);
						if (f.exists()) {
							f.delete();
						}
						fos = new BufferedOutputStream(new FileOutputStream(f));
						ostream = fos;
					}
					else {
						ostream = new ByteArrayOutputStream();
						fos = ostream;
					}

					InputStream istream = new BufferedInputStream(conn.getInputStream());
					StringRef failMsg = new StringRef();
					BoolRef bigFlag = new BoolRef(false);
					// This limit catches bodies whose Content-Length was missing or understated.
					// The copy sets bigFlag when it stops at maxResultSize.
					boolean ok = FileIo.copyStream(istream, ostream, false, maxResultSize, bigFlag, failMsg);
					if (!ok) {
						if (bigFlag.val) {
							UcLog.e(me.ID, "Size limit (" + maxResultSize + ") exceeded");
							me.responseHttpStatusCode = HTTP_CUSTOMSTATUS_TOOBIG;
							me.errorTooBig = true;
							return;
						}
						// Any other copy failure keeps the HTTP status, for example 200, but
						// success stays false. Callers must check success, not only the status.
						UcLog.e(me.ID, "Failed to pump network data: " + failMsg.val);
						return;
					}

					if (ostream instanceof ByteArrayOutputStream) {
						me.responseDataIfNotSaved = ((ByteArrayOutputStream)ostream).toByteArray();
						if (me.debugPrintResponse) {
							UcLog.d(me.ID, "Response\n" + StringUtil.stringFromBytesUtf8(me.responseDataIfNotSaved));
						}
					}

					// This is the only place success becomes true, after the whole body was
					// stored.
					me.success = true;
				}
				catch (Exception ex) {
					UcLog.ex(ex);
					// Exceptions such as a malformed URL or a timeout lead to a retry only while
					// no status has been read.
					willRetry = me.retryWithoutStatus();
				}
				finally {
					if (conn != null) {
						try { conn.disconnect(); } catch (Exception ex) { }
					}
					// The output stream is closed before report() runs, so a saved file is
					// complete by the time the callback sees it.
					FileIo.close(fos);
					FileIo.close(requestBodyStream);
					long timeSpent = SystemClock.elapsedRealtime() - begin;
					UcLog.d(me.ID, "Timing:" + timeSpent);

					//report
					if (!willRetry) {
						// A scheduled retry suppresses the report here, so each start() chain
						// reports once, from its last attempt.
						me.report();
					}
				}
			}
		};

		//run normally, or via queue?
		if (pool != null) {
			// Capacity is counted against the 100-slot queue, so 50 means exactly half full.
			int sp = workQueue.remainingCapacity();
			if (sp <= 10) {
				UcLog.w(ID, "Queue space left: " + sp);
			}
			else if (sp == 50) {
				UcLog.d(ID, "Queue is half full");
			}
			try {
				pool.execute(oper);
			}
			catch (Exception ex) {
				UcLog.ex(ex);
				UcLog.d(ID, "Queue remaining capacity: " + workQueue.remainingCapacity());
				UcLog.d(ID, "Pool active count: " + pool.getActiveCount());
				UcLog.flush();
				// A rejected task never runs the worker, so 602 is reported directly, either on
				// the calling thread or through optHandler, the same way report() does it.
				responseHttpStatusCode = HTTP_CUSTOMSTATUS_CANNOTSTART;
				if (optHandler == null) {
					callback.onHttpResult(this);
				}
				else {
					final UCHTTPRequest me = this;
					optHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onHttpResult(me);
						}
					});
				}
			}
		}
		else {
			(new Thread(oper)).start();
		}
	}




}
