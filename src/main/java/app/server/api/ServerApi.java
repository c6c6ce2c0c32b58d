/*
 * Builds the URL, query parameters and JSON body for each server endpoint, then sends them in one
 * of two ways. Reads are wrapped as GsonRequest objects and passed to RequestManager, usually with
 * a CachePolicy, and the Volley Request is returned to the caller. Writes are queued with
 * WorkScheduler under a work name, and the WorkRequest is returned. init must run before the first
 * getInstance call, because the constructor throws while appContext is null. Many reads take a
 * workspace-id from baseParams. The login and token-refresh callbacks update AppModel or
 * PreferencesCache before the caller's listener runs.
 */
package app.server.api;

import android.content.Context;
import android.text.TextUtils;

import activities.ActivityEvent;
import activities.CallWithActivities;

import app.folders.FolderContents;
import app.network.ApiCallback;
import app.network.CachePolicy;
import app.network.CachedResult;
import app.network.ErrorUtils;
import app.network.RequestManager;
import app.network.ServerConfig;
import app.scorecard.AnsweredScorecard;
import app.scorecard.CallSpeakerAnsweredScorecards;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;
import app.util.UriUtils;

import auth.LoginMethods;
import auth.LoginRequest;
import auth.LoginResponse;
import auth.RefreshTokenResponse;
import auth.SsoCallbackLoginRequest;
import auth.SsoLoginRequest;
import auth.SsoResponse;

import app.analytics2.AnalyticsManager;
import app.analytics2.MeetingRecorderEvent;
import app.analytics2.MeetingRecorderParam;

import zalreto.CallCollaborator;
import zalreto.CallCommentDraft;
import zalreto.CallDetails;
import zalreto.CallItem;
import zalreto.CallScope;
import zalreto.CallTracker;
import zalreto.CommentsAndChatMessages;
import zalreto.ReactionInput;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dealmodel.Board;
import dealmodel.BoardDetails;
import deals.BoardOverrides;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.infra.scheduler.WorkScheduler;
import io.gong.mobileapp.model.account.Account;
import io.gong.mobileapp.model.account.EmailMessage;
import io.gong.mobileapp.model.search.CallSearchResult;
import io.gong.mobileapp.model.search.CompoundSearchSuggestion;
import io.gong.mobileapp.model.search.SavedQuery;
import io.gong.mobileapp.model.search.TranscriptHit;
import io.gong.mobileapp.model.user.NotificationSettings;
import io.gong.mobileapp.model.user.PushRegistrationRequest;
import io.gong.mobileapp.model.user.UserDetails;
import io.gong.mobileapp.model.user.UserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import playback.PlayLog;

import dto.RecordingMetadata;
import dto.UserLookup;
import requestmodels.UserLookupRequest;

import requests.BaseRequest;
import requests.GsonRequest;

import androidx.work.WorkRequest;

import com.android.volley.DefaultRetryPolicy;

import sharing.CallShareRequest;
import sharing.FeedbackRequest;

/**
 * Singleton that builds server URLs and request bodies. Reads go through Volley now via
 * RequestManager and return a Request. Writes go through WorkScheduler and return a WorkRequest,
 * named with a work name per action.
 */
public class ServerApi {
	/**
	 * Application-scoped context set by init and used for every RequestManager and WorkScheduler
	 * call. A later init call replaces it, but the singleton itself is not rebuilt.
	 */
	private static Context appContext;
	/**
	 * Marked volatile so the double-checked locking in getInstance cannot let another thread see a
	 * partly constructed instance.
	 */
	private static volatile ServerApi instance;
	public static String platform = "ANDROID";
	public static String secretKey = "YOUR_SECRET_KEY";

	/**
	 * Picks both the HTTP method, through commentActionCode, and the WorkScheduler work name,
	 * through commentActionName. A new constant needs a case in both switches, or those helpers
	 * throw IllegalStateException.
	 */
	private enum CommentAction {
		POST,
		EDIT,
		DELETE,
		REACT,
	}

	/**
	 * Call this method before invoking getInstance().
	 * @param context The context of the Application.
	 */
	public static void init(final Context context) {
		// Only the application context is kept, not the context that was passed in, so the
		// singleton does not hold on to the caller's component.
		appContext = context.getApplicationContext();
	}

	/**
	 * Lazily creates the singleton under double-checked locking. If init has not run, the
	 * constructor throws and instance stays null, so a later call made after init still succeeds.
	 */
	public static ServerApi getInstance() {
		if (instance == null) {
			synchronized (ServerApi.class) {
				if (instance == null) {
					instance = new ServerApi();
				}
			}
		}
		return instance;
	}

	private ServerApi() {
		// Enforces the init-first order. Every request method passes appContext on, so without
		// this check they would fail later and further from the cause.
		if (appContext == null) {
			throw new IllegalStateException("Must invoke GoneServerApi.init(context) first!");
		}
	}

	/**
	 * Maps a comment action to its Volley method constant. EDIT and REACT both become PUT, POST
	 * becomes POST, and DELETE becomes DELETE. sendCommentRequest and sendReactionRequest use this
	 * value as the HTTP method of the queued work.
	 */
	private static int commentActionCode(final CommentAction action) {
		switch (action) {
			case POST:
				return Request.Method.POST;
			case EDIT:
				return Request.Method.PUT;
			case REACT:
				return Request.Method.PUT;
			case DELETE:
				return Request.Method.DELETE;
			default:
				throw new IllegalStateException("Undefined CommentAction");
		}
	}

	/**
	 * Gives each action a distinct work name, for example EDIT becomes "edit_comment", which is
	 * passed to WorkScheduler alongside the URL and body.
	 */
	private static String commentActionName(final CommentAction action) {
		switch (action) {
			case POST:
				return "post_comment";
			case EDIT:
				return "edit_comment";
			case REACT:
				return "react_comment";
			case DELETE:
				return "delete_comment";
			default:
				throw new IllegalStateException("Undefined CommentAction");
		}
	}

	/**
	 * Predicate passed to RequestManager.cancelRequests. It matches when the in-flight request's
	 * tag equals the given tag and logs each match. The tag must be non-null because equals is
	 * called on it.
	 */
	private static boolean matchesRequestTag(final String tag, final Request<?> inFlightRequest) {
		boolean matchesTag = tag.equals(inFlightRequest.getTag());

		if (matchesTag) {
			AppLog.debug("Canceling request with tag " + tag + "...");
		}

		return matchesTag;
	}

	/**
	 * Shared path for the post, edit and delete actions. The query parameters are appended to
	 * v1/call/comments, and json may be null, as it is for DELETE. The write is queued as work
	 * instead of being sent right away.
	 */
	private WorkRequest sendCommentRequest(final CommentAction action, final Map<String, String> params, final String json) {
		final int method = commentActionCode(action);
		final String workName = commentActionName(action);
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "comments"}, params).toString();
		return WorkScheduler.enqueueVolleyRequest(appContext, method, url, json, workName);
	}

	/**
	 * Same as sendCommentRequest, but targets v1/call/reaction. Only reactToComment uses it, with
	 * REACT, which gives PUT and the work name "react_comment".
	 */
	private WorkRequest sendReactionRequest(final CommentAction action, final Map<String, String> params, final String json) {
		final int method = commentActionCode(action);
		final String workName = commentActionName(action);
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "reaction"}, params).toString();
		return WorkScheduler.enqueueVolleyRequest(appContext, method, url, json, workName);
	}

	/**
	 * Cancels any in-flight request whose tag equals the new request's tag, so a newer query
	 * replaces an older one. For example, each keystroke that calls getCompletionSuggestions drops
	 * the previous lookup. Callers run this before enqueueing, so only older requests can match.
	 */
	private void cancelPendingRequests(BaseRequest<?> request) {
		final String tag = request.getRequestTag();
		RequestManager.INSTANCE.cancelRequests(appContext, inFlightRequest -> matchesRequestTag(tag, inFlightRequest));
	}

	/**
	 * Returns a new mutable map on each call, so callers can add their own keys. workspace-id is
	 * added only when AppModel holds a workspace other than -1. For example, workspace 42 gives
	 * {"workspace-id": "42"}, and -1 gives an empty map.
	 */
	private static Map<String, String> baseParams() {
		Map<String, String> params = new HashMap<>();
		long workspaceId = AppModel.getInstance().getWorkspaceId();
		if (workspaceId != -1) {
			params.put("workspace-id", String.valueOf(workspaceId));
		}
		return params;
	}

	/**
	 * Wraps the credentials in a LoginRequest and passes no SSO request, so enqueueLogin posts to
	 * the plain login path.
	 */
	public Request<CachedResult<LoginResponse>> loginWithPassword(final String login, final String password, final String platform, final boolean dominantPrimary, final ApiCallback<CachedResult<LoginResponse>> callback) {
		return enqueueLogin(new LoginRequest(login, password, dominantPrimary), null, platform, callback);
	}

	/**
	 * Passes only the SSO callback request. Because it is non-null, enqueueLogin switches to the
	 * sso_login path and sends this object as the body.
	 */
	public Request<CachedResult<LoginResponse>> loginWithSso(final SsoCallbackLoginRequest ssoCallbackLoginRequest, final String serverUrl, final ApiCallback<CachedResult<LoginResponse>> callback) {
		return enqueueLogin(null, ssoCallbackLoginRequest, serverUrl, callback);
	}

	/**
	 * Whether ssoCallbackLoginRequest is null decides both the final path segment ("sso_login" or
	 * "login") and which object becomes the body. The base URL comes from
	 * ServerConfig.getUrl(serverUrl), not from getApiUrl, so the caller picks the server.
	 */
	private Request<CachedResult<LoginResponse>> enqueueLogin(final LoginRequest loginRequest, final SsoCallbackLoginRequest ssoCallbackLoginRequest, final String serverUrl, final ApiCallback<CachedResult<LoginResponse>> callback) {
		boolean sso = (ssoCallbackLoginRequest != null);
		final String url = UriUtils.buildUri(ServerConfig.getInstance().getUrl(serverUrl), new String[]{"v1", "user", sso ? "sso_login" : "login"}).toString();
		ApiCallback<CachedResult<LoginResponse>> respListener = new ApiCallback<CachedResult<LoginResponse>>() {
			@Override
			protected void onSuccess(CachedResult<LoginResponse> value, boolean cached) {
				// AppModel.onLogin runs before the caller's callback, so by the time the caller
				// sees the response, the model already reflects the logged-in state.
				LoginResponse loginResponse = value.getValue();
				AppLog.debug("Got " + (sso ? "sso" : "") + " login response from " + ErrorUtils.getSource(value));
				AppModel.getInstance().onLogin(loginResponse);
				callback.onResponse(value);
			}

			@Override
			public void onError(final VolleyError error, final boolean cachedResultDelivered, final boolean isAuthError) {
				// Failures are passed straight through; cachedResultDelivered and isAuthError are ignored, and
				// the model is left unchanged.
				callback.onErrorResponse(error);
			}
		};
		// Only one of the two request objects is serialized. In the password path
		// ssoCallbackLoginRequest is null, and in the SSO path loginRequest is null.
		String body = sso ? AppUtils.getGson().toJson(ssoCallbackLoginRequest) : AppUtils.getGson().toJson(loginRequest);
		Request<CachedResult<LoginResponse>> request = new GsonRequest<>(LoginResponse.class, Request.Method.POST, url, body, respListener, respListener);
		// Replaces the request's retry policy with Volley's DefaultRetryPolicy settings before
		// enqueueing.
		request.setRetryPolicy(new DefaultRetryPolicy());
		// NO_CACHE means a login response is never served from or written to the response cache.
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.NO_CACHE);
	}

	/**
	 * Uses the alternate base URL from getAltApiUrl. The caller's callback serves as both success
	 * and error listener, and nothing in this class reacts to the response.
	 */
	public Request<CachedResult<SsoResponse>> requestSsoLogin(final SsoLoginRequest ssoLoginRequest, final ApiCallback<CachedResult<SsoResponse>> callback) {
		String url = UriUtils.buildUri(getAltApiUrl(), new String[]{"v1", "user", "sso_request"}).toString();
		Request<CachedResult<SsoResponse>> request = new GsonRequest<SsoResponse>(SsoResponse.class, Request.Method.POST, url, AppUtils.getGson().toJson(ssoLoginRequest), callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.NO_CACHE); // dont cache login
	}

	/**
	 * The target user goes in the impersonated-user-id query parameter, and the POST body is an
	 * empty string. Unlike enqueueLogin, the resulting LoginResponse is not passed to AppModel
	 * here; it only reaches the callback.
	 */
	public Request<CachedResult<LoginResponse>> impersonateUser(final String userId, final ApiCallback<CachedResult<LoginResponse>> callback) {
		Map<String, String> params = new HashMap<>();
		params.put("impersonated-user-id", userId);
		String apiServer = getAltApiUrl();
		String url = UriUtils.buildUri(apiServer, new String[]{"v1", "user", "impersonate"}, params).toString();
		Request<CachedResult<LoginResponse>> request = new GsonRequest<LoginResponse>(LoginResponse.class, Request.Method.POST, url, "", callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.NO_CACHE);
	}

	/**
	 * Queues a POST whose body is {"refreshToken": <stored token>}, read from PreferencesCache
	 * when this method is called. Nothing stored locally is changed here.
	 */
	public WorkRequest logout() {
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "logout"}).toString();
		final JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("refreshToken", PreferencesCache.getInstance().getRefreshToken());
		String body = AppUtils.getGson().toJson(jsonObject);
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.POST, url, body, "logout");
	}

	/**
	 * Sends the stored refresh token and, on success, writes the new access token to
	 * PreferencesCache before notifying the listener. startTime is captured up front so the
	 * success log can report how long the round trip took.
	 */
	public Request<CachedResult<RefreshTokenResponse>> refreshAccessToken(final Response.Listener<CachedResult<RefreshTokenResponse>> listener, final Response.ErrorListener errorListener) {
		final long startTime = System.nanoTime();
		ApiCallback<CachedResult<RefreshTokenResponse>> respListener = new ApiCallback<CachedResult<RefreshTokenResponse>>() {
			@Override
			protected void onSuccess(CachedResult<RefreshTokenResponse> value, boolean cached) {
				String accessToken = value.getValue().getAccessToken();
				AppLog.logTiming("Access token refreshed successfully", startTime);
				PreferencesCache.getInstance().setAccessToken(accessToken);
				// Each successful refresh also turns the developer-options preference off, before
				// listener.onResponse runs.
				PreferencesCache.getInstance().setDeveloperOptionsEnabled(false);
				listener.onResponse(value);
			}

			@Override
			public void onError(final VolleyError error, final boolean cachedResultDelivered, final boolean isAuthError) {
				// The failure is logged and passed on unchanged. The stored access token is left
				// as it was.
				AppLog.error("Failed to refresh access token: " + getErrorMessage(error));
				errorListener.onErrorResponse(error);
			}
		};

		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "refresh-token"}).toString();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("refreshToken", PreferencesCache.getInstance().getRefreshToken());
		// The body is built with JsonObject.toString instead of the shared Gson instance; both
		// produce the same {"refreshToken": ...} JSON.
		Request<CachedResult<RefreshTokenResponse>> request = new GsonRequest<RefreshTokenResponse>(RefreshTokenResponse.class, Request.Method.POST, url, jsonObject.toString(), respListener, respListener);
		request.setRetryPolicy(new DefaultRetryPolicy());
		// Uses RequestManager's dedicated refresh-token enqueue method instead of enqueueRequest,
		// and passes no CachePolicy.
		return RequestManager.INSTANCE.enqueueRefreshTokenRequest(appContext, request);
	}

	/**
	 * The scope enum's name is lowercased for the query string, so a constant named FOO would be
	 * sent as scope=foo. CACHE_FIRST is passed so RequestManager may serve a stored copy of the
	 * list.
	 */
	public Request<CachedResult<List<CallItem>>> getRecentCalls(final CallScope scope, final ApiCallback<CachedResult<List<CallItem>>> callback) {
		Map<String, String> params = baseParams();
		params.put("scope", scope.name().toLowerCase());
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "recent-calls"}, params).toString();
		// A parameterized TypeToken is needed because List<CallItem> loses its element type at
		// runtime. Without it, Gson could not tell which class to build for each array entry.
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, CallItem.class);
		Request<CachedResult<List<CallItem>>> request = new GsonRequest<List<CallItem>>(type, Request.Method.GET, url, null, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.CACHE_FIRST);
	}

	public Request<CachedResult<UserSettings>> getUserAndCompanyDetails(final ApiCallback<CachedResult<UserSettings>> callback) {
		Map<String, String> params = baseParams();
		Request<CachedResult<UserSettings>> request = new GsonRequest<UserSettings>(UserSettings.class, Request.Method.GET, UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "user-and-company-details"}, params).toString(), null, callback, callback);
		// This overload takes no CachePolicy, so RequestManager applies its own default caching.
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	public Request<CachedResult<List<UserDetails>>> getUserList(final ApiCallback<CachedResult<List<UserDetails>>> callback) {
		Map<String, String> params = baseParams();
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "list"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, UserDetails.class);
		Request<CachedResult<List<UserDetails>>> request = new GsonRequest<List<UserDetails>>(type, Request.Method.GET, url, null, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * POSTs the id list wrapped in a UserLookupRequest. No workspace parameter is added, because
	 * baseParams is not used here.
	 */
	public Request<CachedResult<List<UserLookup>>> lookupUsers(final List<String> ids, final ApiCallback<CachedResult<List<UserLookup>>> callback) {
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "lookup-users"}).toString();
		String body = AppUtils.getGson().toJson(new UserLookupRequest(ids));
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, UserLookup.class);
		Request<CachedResult<List<UserLookup>>> request = new GsonRequest<List<UserLookup>>(type, Request.Method.POST, url, body, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	public Request<CachedResult<List<SavedQuery>>> getPersistentQueries(final ApiCallback<CachedResult<List<SavedQuery>>> callback) {
		Map<String, String> params = baseParams();
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "persistent-query-list"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, SavedQuery.class);
		Request<CachedResult<List<SavedQuery>>> request = new GsonRequest<List<SavedQuery>>(type, Request.Method.GET, url, null, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.CACHE_FIRST);
	}

	/**
	 * Builds the request through getCallDetails, which does not send anything, and then enqueues
	 * it with CACHE_IF_NEEDED.
	 */
	public Request<CachedResult<CallDetails>> getCallDetailsCached(final long callId, final Response.Listener<CachedResult<CallDetails>> listener, final Response.ErrorListener errorListener) {
		Request<CachedResult<CallDetails>> request = getCallDetails(callId, listener, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.CACHE_IF_NEEDED);
	}

	/**
	 * Only builds the request. A caller that uses this method directly must enqueue the result
	 * itself, or no network call happens.
	 */
	public Request<CachedResult<CallDetails>> getCallDetails(final long callId, final Response.Listener<CachedResult<CallDetails>> listener, final Response.ErrorListener errorListener) {
		Map<String, String> params = new HashMap();
		params.put("call-id", String.valueOf(callId));
		String endpoint = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "details"}, params).toString();
		Request<CachedResult<CallDetails>> request = new GsonRequest<CallDetails>(CallDetails.class, Request.Method.GET, endpoint, listener, errorListener);
		return request;
	}

	/**
	 * Cached counterpart of getCallCommentsAndChat: it builds the request there and enqueues it
	 * here with CACHE_IF_NEEDED.
	 */
	public Request<CachedResult<CommentsAndChatMessages>> getCallCommentsCached(final long callId, final Response.Listener<CachedResult<CommentsAndChatMessages>> listener, final Response.ErrorListener errorListener) {
		Request<CachedResult<CommentsAndChatMessages>> request = getCallCommentsAndChat(callId, listener, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.CACHE_IF_NEEDED);
	}

	/**
	 * Like getCallDetails, this returns an unsent request. include-team-mentions is always sent as
	 * "true".
	 */
	public Request<CachedResult<CommentsAndChatMessages>> getCallCommentsAndChat(final long callId, final Response.Listener<CachedResult<CommentsAndChatMessages>> listener, final Response.ErrorListener errorListener) {
		Map<String, String> params = new HashMap();
		params.put("call-id", String.valueOf(callId));
		params.put("include-team-mentions", String.valueOf(true));
		String endpoint = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "comments-and-chat-messages"}, params).toString();
		Request<CachedResult<CommentsAndChatMessages>> request = new GsonRequest<CommentsAndChatMessages>(CommentsAndChatMessages.class, Request.Method.GET, endpoint, null, listener, errorListener);
		return request;
	}

	/**
	 * Success goes to the callback, but errors go to the separate errorListener, because callback
	 * is not passed as the error listener. Both call-id and reviewed-user-id are added on top of
	 * the workspace parameters.
	 */
	public Request<CachedResult<List<AnsweredScorecard>>> getCallScorecards(final long callId, final long reviewedUserId, final ApiCallback<CachedResult<List<AnsweredScorecard>>> callback, final Response.ErrorListener errorListener) {
		Map<String, String> params = baseParams();
		params.put("call-id", String.valueOf(callId));
		params.put("reviewed-user-id", String.valueOf(reviewedUserId));
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "scorecards", "call-scorecards"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, AnsweredScorecard.class);
		Request<CachedResult<List<AnsweredScorecard>>> request = new GsonRequest<List<AnsweredScorecard>>(type, Request.Method.GET, url, null, callback, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Same split between success and error listeners as getCallScorecards; only call-id is added
	 * to the workspace parameters.
	 */
	public Request<CachedResult<List<CallSpeakerAnsweredScorecards>>> getSpeakerScorecards(final long callId, final ApiCallback<CachedResult<List<CallSpeakerAnsweredScorecards>>> callback, final Response.ErrorListener errorListener) {
		Map<String, String> params = baseParams();
		params.put("call-id", String.valueOf(callId));
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "scorecards", "call-speakers-answered-scorecards"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, CallSpeakerAnsweredScorecards.class);
		Request<CachedResult<List<CallSpeakerAnsweredScorecards>>> request = new GsonRequest<List<CallSpeakerAnsweredScorecards>>(type, Request.Method.GET, url, null, callback, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	public Request<CachedResult<List<CompoundSearchSuggestion>>> getCompletionSuggestions(final String text, final ApiCallback<CachedResult<List<CompoundSearchSuggestion>>> callback) {
		Map<String, String> params = new HashMap();
		params.put("text", text);
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "completion-suggestions"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, CompoundSearchSuggestion.class);
		GsonRequest<List<CompoundSearchSuggestion>> request = new GsonRequest<List<CompoundSearchSuggestion>>(type, Request.Method.GET, url, null, callback, callback);
		// Cancels the previous suggestion lookup that carries the same tag, so responses to
		// earlier text cannot arrive after the newest one.
		cancelPendingRequests(request);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * The whole suggestion object is serialized to JSON and sent as one query parameter. length
	 * and page are boxed Integers, so a null value throws a NullPointerException at toString. For
	 * example, length 20 and page 0 send page-length=20 and current-page=0.
	 */
	public Request<CachedResult<CallSearchResult>> searchByCompoundSuggestion(final CompoundSearchSuggestion compoundSearchSuggestion, final Integer length, final Integer page,
																			  final Response.Listener<CachedResult<CallSearchResult>> onResponse, final Response.ErrorListener errorListener) {
		Map<String, String> params = baseParams();
		params.put("suggestion-json", AppUtils.getGson().toJson(compoundSearchSuggestion));
		params.put("page-length", length.toString());
		params.put("current-page", page.toString());
		String endpoint = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "search-by-compound-suggestion"}, params).toString();
		Request<CachedResult<CallSearchResult>> request = new GsonRequest<CallSearchResult>(CallSearchResult.class, Request.Method.GET, endpoint, null, onResponse, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Same paging parameters as the compound search, but the saved query is identified only by
	 * query-id.
	 */
	public Request<CachedResult<CallSearchResult>> searchByQueryId(final long queryId, Integer length, Integer page,
																   final Response.Listener<CachedResult<CallSearchResult>> onResponse, final Response.ErrorListener errorListener) {
		Map<String, String> params = baseParams();
		params.put("query-id", String.valueOf(queryId));
		params.put("page-length", length.toString());
		params.put("current-page", page.toString());
		String endpoint = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "search-by-query-id"}, params).toString();
		Request<CachedResult<CallSearchResult>> request = new GsonRequest<CallSearchResult>(CallSearchResult.class, Request.Method.GET, endpoint, null, onResponse, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Same parameters as searchByTitle; the two differ only in the final path segment.
	 */
	public Request<CachedResult<CallSearchResult>> searchByPhrase(final String queryText, Integer length, Integer page,
																  final Response.Listener<CachedResult<CallSearchResult>> onResponse, final Response.ErrorListener errorListener) {
		Map<String, String> params = baseParams();
		params.put("query-text", queryText);
		params.put("page-length", length.toString());
		params.put("current-page", page.toString());
		String endpoint = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "search-by-phrase"}, params).toString();
		Request<CachedResult<CallSearchResult>> request = new GsonRequest<CallSearchResult>(CallSearchResult.class, Request.Method.GET, endpoint, null, onResponse, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	public Request<CachedResult<CallSearchResult>> searchByTitle(final String queryText, Integer length, Integer page,
																 final Response.Listener<CachedResult<CallSearchResult>> onResponse, final Response.ErrorListener errorListener) {
		Map<String, String> params = baseParams();
		params.put("query-text", queryText);
		params.put("page-length", length.toString());
		params.put("current-page", page.toString());
		String endpoint = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "search-by-title"}, params).toString();
		Request<CachedResult<CallSearchResult>> request = new GsonRequest<CallSearchResult>(CallSearchResult.class, Request.Method.GET, endpoint, null, onResponse, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Searches one call's transcript for the phrase. No workspace parameter is sent, because the
	 * map does not come from baseParams.
	 */
	public Request<CachedResult<List<TranscriptHit>>> searchInCall(final long callId, final String phrase, final ApiCallback<CachedResult<List<TranscriptHit>>> callback) {
		Map<String, String> params = new HashMap();
		params.put("call-id", String.valueOf(callId));
		params.put("phrase", phrase);
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "search"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, TranscriptHit.class);
		Request<CachedResult<List<TranscriptHit>>> request = new GsonRequest<List<TranscriptHit>>(type, Request.Method.GET, url, null, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * The filter is omitted when types is null or empty. Otherwise each type's toString is joined
	 * with commas, so two types A and B give types-filter=A,B. Any earlier request with the same
	 * tag is cancelled before the new one is enqueued with CACHE_FIRST.
	 */
	public Request<CachedResult<List<CallWithActivities>>> getActivities(final List<ActivityEvent.ActivityType> types, final ApiCallback<CachedResult<List<CallWithActivities>>> callback) {
		Map<String, String> params = baseParams();
		if (types != null && !types.isEmpty()) {
			params.put("types-filter", TextUtils.join(",", types));
		}
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "activities"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, CallWithActivities.class);
		GsonRequest<List<CallWithActivities>> request = new GsonRequest<List<CallWithActivities>>(type, Request.Method.GET, url, null, callback, callback);
		cancelPendingRequests(request);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.CACHE_FIRST);
	}

	public Request<CachedResult<CallTracker>> searchForTracker(final long callId, final String trackerId, final ApiCallback<CachedResult<CallTracker>> callback) {
		Map<String, String> params = new HashMap();
		params.put("call-id", String.valueOf(callId));
		params.put("tracker-id", trackerId);
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "search-for-tracker"}, params).toString();
		Request<CachedResult<CallTracker>> request = new GsonRequest<CallTracker>(CallTracker.class, Request.Method.GET, url, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Sent to the alternate base URL and never cached, like the other login-related calls.
	 */
	public Request<CachedResult<LoginMethods>> getAllowedLoginMethods(final String email, final ApiCallback<CachedResult<LoginMethods>> callback) {
		Map<String, String> params = new HashMap<>();
		params.put("email", email);
		String url = UriUtils.buildUri(getAltApiUrl(), new String[]{"v1", "user", "allowed-login-methods"}, params).toString();
		Request<CachedResult<LoginMethods>> request = new GsonRequest<LoginMethods>(LoginMethods.class, Request.Method.GET, url, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.NO_CACHE); // dont cache login
	}

	/**
	 * If workspaceId is not -1, putting it under the same key replaces the one from baseParams.
	 * For example, model workspace 5 with argument 9 sends 9, and argument -1 keeps 5.
	 */
	public Request<CachedResult<List<Board>>> getBoards(final long workspaceId, final ApiCallback<CachedResult<List<Board>>> callback) {
		Map<String, String> params = baseParams();
		if (workspaceId != -1) {
			params.put("workspace-id", String.valueOf(workspaceId));
		}
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "deal", "boards"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, Board.class);
		Request<CachedResult<List<Board>>> request = new GsonRequest<List<Board>>(type, Request.Method.GET, url, null, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * The deeplink and overrides parameters are included only when they are non-null, and the
	 * overrides are sent as JSON. workspace-id follows the same override rule as getBoards. Any
	 * earlier board-details request with the same tag is cancelled first.
	 */
	public Request<CachedResult<BoardDetails>> getBoardDetails(final long workspaceId, final long boardId, final BoardOverrides boardOverrides, final String deeplinkData, final ApiCallback<CachedResult<BoardDetails>> callback) {
		Map<String, String> params = baseParams();
		if (workspaceId != -1) {
			params.put("workspace-id", String.valueOf(workspaceId));
		}
		params.put("board-id", String.valueOf(boardId));
		if (deeplinkData != null) {
			params.put("board-deeplink-json", deeplinkData);
		}
		if (boardOverrides != null) {
			params.put("board-overrides-json", AppUtils.getGson().toJson(boardOverrides));
		}
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "deal", "board-details"}, params).toString();
		GsonRequest<BoardDetails> request = new GsonRequest<BoardDetails>(BoardDetails.class, Request.Method.GET, url, callback, callback);
		cancelPendingRequests(request);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.CACHE_FIRST);
	}

	/**
	 * The call id is read from the scorecard itself, and the full scorecard is sent as the JSON
	 * body of a queued POST.
	 */
	public WorkRequest postCallScorecard(final AnsweredScorecard answeredScorecard) {
		Map<String, String> params = new HashMap();
		params.put("call-id", String.valueOf(answeredScorecard.getCallId()));
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "scorecards", "call-answered-scorecard"}, params).toString();
		final String body = AppUtils.getGson().toJson(answeredScorecard);
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.POST, url, body, "post_scorecard");
	}

	/**
	 * Both values travel in the query string, for example mark=true, so the queued PUT has a null
	 * body.
	 */
	public WorkRequest setListenLater(final long callId, final boolean listenLater) {
		Map<String, String> params = new HashMap();
		params.put("call-id", String.valueOf(callId));
		params.put("mark", String.valueOf(listenLater));
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "listen-later-status"}, params).toString();
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.PUT, url, null, "listen_later");
	}

	/**
	 * Builds the request through getListenLaterItems and enqueues it with CACHE_FIRST.
	 */
	public Request<CachedResult<List<CallItem>>> getListenLaterItemsCached(final Response.Listener<CachedResult<List<CallItem>>> listener, final Response.ErrorListener errorListener) {
		Request<CachedResult<List<CallItem>>> request = getListenLaterItems(listener, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request, CachePolicy.CACHE_FIRST);
	}

	/**
	 * Returns an unsent request; only getListenLaterItemsCached enqueues it.
	 */
	public Request<CachedResult<List<CallItem>>> getListenLaterItems(final Response.Listener<CachedResult<List<CallItem>>> listener, final Response.ErrorListener errorListener) {
		Map<String, String> params = baseParams();
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "listen-later-call-items"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, CallItem.class);
		Request<CachedResult<List<CallItem>>> request = new GsonRequest<List<CallItem>>(type, Request.Method.GET, url, null, listener, errorListener);
		return request;
	}

	public Request<CachedResult<List<CallCollaborator>>> getCallCollaborators(final long callId, final Response.Listener<CachedResult<List<CallCollaborator>>> listener, final Response.ErrorListener errorListener) {
		Map<String, String> params = new HashMap();
		params.put("call-id", String.valueOf(callId));
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "collaborators"}, params).toString();
		final TypeToken<?> type = TypeToken.getParameterized(ArrayList.class, CallCollaborator.class);
		Request<CachedResult<List<CallCollaborator>>> request = new GsonRequest<List<CallCollaborator>>(type, Request.Method.GET, url, null, listener, errorListener);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Serializes the push registration to JSON and queues it under the work name
	 * "register_user_fcm_token".
	 */
	public WorkRequest registerUser(final PushRegistrationRequest pushRegistrationRequest) {
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "register"}).toString();
		final String body = AppUtils.getGson().toJson(pushRegistrationRequest);
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.POST, url, body, "register_user_fcm_token");
	}

	/**
	 * callId is a boxed Long, so toString throws a NullPointerException if it is null. The draft
	 * becomes the JSON body of a POST to v1/call/comments.
	 */
	public WorkRequest postComment(final Long callId, final CallCommentDraft commentRequest) {
		Map<String, String> params = new HashMap();
		params.put("call-id", callId.toString());
		final String body = AppUtils.getGson().toJson(commentRequest);
		return sendCommentRequest(CommentAction.POST, params, body);
	}

	/**
	 * Does not go through sendCommentRequest. It queues a multipart upload to
	 * v1/call/comments/voice, with the audio file under the field "commentAudioFile" and the draft
	 * as JSON under "commentMetadata".
	 */
	public WorkRequest postVoiceComment(final Long callId, final File commentAudioFile, final CallCommentDraft commentRequest) {
		Map<String, String> params = new HashMap();
		params.put("call-id", callId.toString());
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "comments", "voice"}, params).toString();
		Map<String, String> jsonParams = new HashMap();
		jsonParams.put("commentMetadata", AppUtils.getGson().toJson(commentRequest));
		return WorkScheduler.enqueueUpload(appContext, url, commentAudioFile.getPath(), "commentAudioFile", jsonParams, "voice_comment");
	}

	public Request<CachedResult<String>> getExternalShareLink(final Long callId, final ApiCallback<CachedResult<String>> callback) {
		Map<String, String> params = new HashMap();
		params.put("call-id", callId.toString());
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "external-share-link"}, params).toString();
		// The response is parsed by Gson as a single String value.
		Request<CachedResult<String>> request = new GsonRequest<String>(String.class, Request.Method.GET, url, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * An internalId other than -1 identifies the account directly. For -1, the crm-id and
	 * crm-object-type pair is sent instead. workspace-id follows the same override rule as
	 * getBoards, and include-timeline is always "true".
	 */
	public Request<CachedResult<Account>> getAccountDetails(final long workspaceId, final long internalId, final int pageLength, final String crmId, final String crmObjectType, final ApiCallback<CachedResult<Account>> callback) {
		Map<String, String> params = baseParams();
		if (internalId != -1) {
			params.put("account-id", String.valueOf(internalId));
		} else {
			params.put("crm-id", crmId);
			params.put("crm-object-type", crmObjectType);
		}
		params.put("page-length", String.valueOf(pageLength));
		params.put("include-timeline", String.valueOf(true));
		if (workspaceId != -1) {
			params.put("workspace-id", String.valueOf(workspaceId));
		}
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "account", "details"}, params).toString();
		Request<CachedResult<Account>> request = new GsonRequest<Account>(Account.class, Request.Method.GET, url, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	public Request<CachedResult<FolderContents>> getCallLibrary(final long folderId, final ApiCallback<CachedResult<FolderContents>> callback) {
		Map<String, String> params = baseParams();
		// These two parameter names are camelCase, unlike the hyphenated names used by the other
		// endpoints.
		params.put("folderId", String.valueOf(folderId));
		params.put("includePrivateFolders", String.valueOf(true));
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "home", "call-library"}, params).toString();
		Request<CachedResult<FolderContents>> request = new GsonRequest<FolderContents>(FolderContents.class, Request.Method.GET, url, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	public Request<CachedResult<EmailMessage>> getEmail(final Long callId, final String emailId, final ApiCallback<CachedResult<EmailMessage>> callback) {
		Map<String, String> params = baseParams();
		params.put("account-id", callId.toString());
		// message-id selects the email, and customer-type is always sent as "ACCOUNT".
		params.put("message-id", emailId);
		params.put("customer-type", "ACCOUNT");
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "account", "email-expanded"}, params).toString();
		Request<CachedResult<EmailMessage>> request = new GsonRequest<EmailMessage>(EmailMessage.class, Request.Method.GET, url, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Queued as a PUT with the feedback request as its JSON body.
	 */
	public WorkRequest requestFeedback(final Long callId, final FeedbackRequest feedbackRequest) {
		Map<String, String> params = new HashMap();
		params.put("call-id", callId.toString());
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "request-feedback"}, params).toString();
		final String body = AppUtils.getGson().toJson(feedbackRequest);
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.PUT, url, body, "request_feedback");
	}

	/**
	 * Queued as a POST with the share request as its JSON body.
	 */
	public WorkRequest shareCallInternally(final Long callId, final CallShareRequest shareRequest) {
		Map<String, String> params = new HashMap<>();
		params.put("call-id", callId.toString());
		final String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "share-internally"}, params).toString();
		final String body = AppUtils.getGson().toJson(shareRequest);
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.POST, url, body, "share_call");
	}

	/**
	 * Goes through sendCommentRequest with DELETE and a null body; both ids are carried in the
	 * query string.
	 */
	public WorkRequest deleteComment(final Long callId, final String commentId) {
		final Map<String, String> params = new HashMap();
		params.put("call-id", callId.toString());
		params.put("comment-id", commentId);
		return sendCommentRequest(CommentAction.DELETE, params, null);
	}

	/**
	 * Goes through sendCommentRequest with EDIT, so it is sent as a PUT to the same comments path
	 * as a new comment, with comment-id added.
	 */
	public WorkRequest editComment(final Long callId, final CallCommentDraft commentRequest, final String commentId) {
		final Map<String, String> params = new HashMap();
		params.put("call-id", callId.toString());
		params.put("comment-id", commentId);
		final String body = AppUtils.getGson().toJson(commentRequest);
		return sendCommentRequest(CommentAction.EDIT, params, body);
	}

	/**
	 * Only comment-id is sent as a query parameter, with no call-id. The reaction input becomes
	 * the JSON body sent by sendReactionRequest.
	 */
	public WorkRequest reactToComment(final ReactionInput reactionInput, final String commentId) {
		Map<String, String> params = new HashMap();
		params.put("comment-id", commentId);
		final String body = AppUtils.getGson().toJson(reactionInput);
		return sendReactionRequest(CommentAction.REACT, params, body);
	}

	/**
	 * The body is built from a string map, so the score is sent as a JSON string. The comment is
	 * added only when the message is neither null nor empty. For example, score 9 with an empty
	 * message gives {"score":"9"}.
	 */
	public WorkRequest submitFeedbackNps(final int score, final String message) {
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "feedback", "nps"}).toString();
		Map<String, String> body = new HashMap();
		body.put("score", Integer.toString(score));
		if (!TextUtils.isEmpty(message)) {
			body.put("comment", message);
		}
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.POST, url, AppUtils.getGson().toJson(body), "feedback_nps");
	}

	/**
	 * Serializes the whole settings object as the body of a queued PUT to the same path that
	 * getPushNotificationSettings reads from.
	 */
	public WorkRequest updatePushNotificationSettings(final NotificationSettings notificationSettings) {
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "push-notification-settings"}).toString();
		final String body = AppUtils.getGson().toJson(notificationSettings);
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.PUT, url, body, "register_user_fcm_token");
	}

	public Request<CachedResult<NotificationSettings>> getPushNotificationSettings(final ApiCallback<CachedResult<NotificationSettings>> callback) {
		// Reads the settings with the workspace parameters from baseParams and RequestManager's
		// default caching.
		Map<String, String> params = baseParams();
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "user", "push-notification-settings"}, params).toString();
		Request<CachedResult<NotificationSettings>> request = new GsonRequest<NotificationSettings>(NotificationSettings.class, Request.Method.GET, url, callback, callback);
		return RequestManager.INSTANCE.enqueueRequest(appContext, request);
	}

	/**
	 * Serializes the play log and queues it as a POST under the work name "play_log".
	 */
	public WorkRequest reportPlayLog(final PlayLog playLog) {
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "system", "report-play-log"}).toString();
		final String body = AppUtils.getGson().toJson(playLog);
		return WorkScheduler.enqueueVolleyRequest(appContext, Request.Method.POST, url, body, "play_log");
	}

	/**
	 * Each call creates a new random upload_id, so calling this again for the same file is sent
	 * and tracked as a separate upload. recording_id is the file name without its last extension,
	 * for example "abc.m4a" gives "abc". A name with no dot makes lastIndexOf return -1, and
	 * substring then throws.
	 */
	public WorkRequest uploadMeeting(final File audioFile, final RecordingMetadata recordingMetadata) {
		Map<String, String> params = new HashMap<>();
		String uploadId = UUID.randomUUID().toString();
		params.put("upload_id", uploadId);
		String recordingId = audioFile.getName().substring(0, audioFile.getName().lastIndexOf('.'));
		params.put("recording_id", recordingId);
		String url = UriUtils.buildUri(getApiUrl(), new String[]{"v1", "call", "upload-meeting"}, params).toString();
		Map<String, String> jsonParams = new HashMap<>();
		jsonParams.put("metaData", AppUtils.getGson().toJson(recordingMetadata));
		MeetingRecorderParam uploadStatus = MeetingRecorderParam.STATUS;
		MeetingRecorderParam uploadSizeKB = MeetingRecorderParam.UPLOAD_SIZE_KB;
		// Records a QUEUED status event with both ids and the size in KB, using integer division.
		// For example, a 1,500,000-byte file is reported as 1464.
		AnalyticsManager.getInstance().trackEventWithFourParams(MeetingRecorderEvent.MEETING_RECORDING_UPLOAD_STATUS, uploadStatus, MeetingRecorderParam.QUEUED, MeetingRecorderParam.RECORDING_ID, recordingId, MeetingRecorderParam.UPLOAD_ID, uploadId, uploadSizeKB, String.valueOf(audioFile.length() / 1024));
		return WorkScheduler.enqueueUpload(appContext, url, audioFile.getPath(), "callAudioFile", jsonParams, "meeting_recording");
	}

	/**
	 * Base URL for every endpoint here except login and SSO. requestSsoLogin, impersonateUser and
	 * getAllowedLoginMethods use getAltApiUrl, and enqueueLogin uses ServerConfig.getUrl.
	 */
	private String getApiUrl() {
		return ServerConfig.getApiBaseUrl(true);
	}

	private String getAltApiUrl() {
		return ServerConfig.getApiBaseUrl(false);
	}
}
