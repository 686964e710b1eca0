/*
 * Builds and sends the app's HTTP calls through one shared AsyncHttpClient, and returns results
 * only through the handler each caller passes in. getInstance lazily creates the single helper,
 * whose constructor sets the user agent, a 30 second timeout and any JVM proxy. Most read calls
 * assemble a query string with platform, format, system_code, version_code and a hash from Utils,
 * while account calls send RequestParams by GET or POST. Login state flows through StorageUtils:
 * getLogin derives a token from the stored login_salt and saves it as login_token, which later
 * account calls read back together with login_email.
 */
package com.cynerel.daily.know.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpRequestHelper {

	/**
	 * Created once in the constructor and shared by every request method; all calls are
	 * asynchronous and return before any response arrives.
	 */
	private AsyncHttpClient client;

	/**
	 * Set lazily by getInstance; the private constructor makes that the only way to obtain a
	 * helper.
	 */
	private static HttpRequestHelper instance;

	private HttpRequestHelper() {
		// client is always null here, since this runs only inside the constructor, so the block
		// always executes.
		if (client == null) {
			client = new AsyncHttpClient();
			client.setUserAgent("dailyknow_android");
			client.setTimeout(30 * 1000);
			// Both proxy properties must be set for a proxy to be used, and a port that is not a
			// number makes Integer.parseInt throw out of the constructor, so getInstance fails.
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			if (proxyHost != null && proxyPort != null) {
				client.setProxy(proxyHost, Integer.parseInt(proxyPort));
			}
		}
	}

	public static HttpRequestHelper getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each building a helper.
		if (instance == null) {
			synchronized (HttpRequestHelper.class) {
				if (instance == null) {
					instance = new HttpRequestHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * The getString and getJson overloads differ only in handler type; each issues a GET, and when
	 * params are given the client adds them to the query string.
	 */
	public void getString(String url, AsyncHttpResponseHandler stringHandler) {
		client.get(url, stringHandler);
	}

	public void getString(String url, RequestParams params,
			AsyncHttpResponseHandler stringHandler) {
		client.get(url, params, stringHandler);
	}

	public void getJson(String url, JsonHttpResponseHandler jsonHandler) {
		client.get(url, jsonHandler);
	}

	public void getJsonWithParams(String url, RequestParams params,
			JsonHttpResponseHandler jsonHandler) {
		client.get(url, params, jsonHandler);
	}

	// Post请求
	public void post(String url, AsyncHttpResponseHandler stringHandler,
			RequestParams params) {
		// The argument order differs from client.post: here the handler comes before the params.
		client.post(url, params, stringHandler);
	}

	/**
	 * Needs no stored state, because the whole request is in the query string.
	 */
	public void getPublicSalt(AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_public_salt")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json");
		LogUtils.loge("getPublicSalt", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	public void getLoginSalt(String account,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_salt")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json")
				.append("&").append("user=").append(Uri.encode(account));
		LogUtils.loge("getLoginSalt", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	public void getLogin(Context context, String email, String password,
			AsyncHttpResponseHandler stringHandler) {
		// The salt is read from storage rather than passed in; nothing here writes login_salt, so
		// it must be stored before this call, or the token is derived from whatever the store
		// returns.
		String loginSalt = StorageUtils.getStringShareValue(context,
				"login_salt");
		String loginToken = Utils.getLoginToken(email, password, loginSalt);
		// The token is saved before the request is sent, so it stays stored even if login fails;
		// later calls such as getChangePassword and getLogout send this saved value.
		StorageUtils.setShareValue(context, "login_token",
				loginToken);
		StringBuffer url = new StringBuffer();
		String registerId = getBase64RegisterId(context);
		RequestParams params = new RequestParams();
		params.put("platform", "dailyknow_android");
		params.put("format", "json");
		params.put("user", email);
		params.put("token", loginToken);
		// push_token is left out when the encoded register id is empty.
		if (!TextUtils.isEmpty(registerId)) {
			params.put("push_token", registerId);
		}
		url.append("http://api.newsapp.example/").append("mobile/login");
		LogUtils.loge("getLogin", "url == " + url.toString());
		// Sent as a GET, so user and token travel in the query string built from params.
		getString(url.toString(), params, stringHandler);
	}

	public void getArticleList(AsyncHttpResponseHandler stringHandler,
			String catId, int start, int count, Context context) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_list_by_cat_ids")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json")
				.append("&").append("cat_id[]=").append(catId).append("&")
				.append("start=").append(start).append("&").append("count=")
				.append(count).append("&").append("system_code=")
				.append(Utils.getSystemCode()).append("&").append("version_code=")
				.append(Utils.getVersionCode(context)).append("&")
				.append("hash=").append(Utils.getPublicSalt(context));
		LogUtils.logi("getArticleList", "url == " + url.toString());
		// The parameters were appended raw, so spaces are replaced with %20; a catId of "a b"
		// becomes a%20b, and no other character is escaped.
		String temp = url.toString().replace(" ", "%20");
		getString(temp, stringHandler);
	}

	public void getArticleListByTime(String catId, String datetime, int limit,
			Context context, AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		// direct is always older, so this asks only for items going back from datetime.
		url.append("http://api.newsapp.example/").append("mobile/get_news_by_datetime")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json")
				.append("&").append("cat_id[]=").append(catId).append("&")
				.append("datetime=").append(datetime).append("&")
				.append("direct=older").append("&").append("limit=").append(limit)
				.append("&").append("system_code=").append(Utils.getSystemCode())
				.append("&").append("version_code=")
				.append(Utils.getVersionCode(context)).append("&")
				.append("hash=").append(Utils.getPublicSalt(context));
		LogUtils.logi("getArticleListByTime", "url == " + url.toString());
		// Same space escaping as getArticleList; catId and datetime get no other encoding.
		String temp = url.toString().replace(" ", "%20");
		getString(temp, stringHandler);
	}

	public void getArticleDetail(AsyncHttpResponseHandler stringHandler,
			String lastId, String loginAccount, String token, Context context) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_contents")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("id[]=").append(lastId).append("&")
				.append("system_code=").append(Utils.getSystemCode()).append("&")
				.append("version_code=").append(Utils.getVersionCode(context))
				.append("&").append("hash=").append(Utils.getPublicSalt(context));
		// user and token are added only when non-empty, so an anonymous caller sends the same URL
		// that getArticleDetailUrl returns.
		if (!TextUtils.isEmpty(loginAccount)) {
			url.append("&").append("user=").append(Uri.encode(loginAccount));
		}
		if (!TextUtils.isEmpty(token)) {
			url.append("&").append("token=").append(token);
		}
		LogUtils.logi("getCommentList", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	/**
	 * Builds the same base URL as getArticleDetail, without user or token, and returns it instead
	 * of sending it.
	 */
	public String getArticleDetailUrl(String lastId, Context context) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_contents")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("id[]=").append(lastId).append("&")
				.append("system_code=").append(Utils.getSystemCode()).append("&")
				.append("version_code=").append(Utils.getVersionCode(context))
				.append("&").append("hash=").append(Utils.getPublicSalt(context));

		LogUtils.logi("getCommentList", "url == " + url.toString());
		return url.toString();
	}

	public void getCommentList(AsyncHttpResponseHandler stringHandler,
			String linkId, int start, String maxId, Context context) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_comments")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json")
				.append("&").append("link_id=").append(linkId).append("&")
				.append("system_code=").append(Utils.getSystemCode()).append("&")
				.append("version_code=").append(Utils.getVersionCode(context))
				.append("&").append("hash=").append(Utils.getPublicSalt(context));
		// A non-empty maxId switches paging from offset to id: maxId "120" adds max=120 and
		// ignores start, while an empty maxId with start 20 adds start=20.
		if (!TextUtils.isEmpty(maxId)) {
			url.append("&").append("max=").append(maxId);
		} else {
			url.append("&").append("start=").append(start);
		}
		LogUtils.logi("getCommentList", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	/**
	 * 获取我想知道
	 */
	public void getMyWantKnowList(AsyncHttpResponseHandler stringHandler,
			String linkId, String loginAccount, String token, Context context) {
		StringBuffer url = new StringBuffer();
		// Unlike the other list calls, user and token are always appended, even when empty; only
		// the account is URL-encoded.
		url.append("http://api.newsapp.example/").append("mobile/get_my_comments")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json")
				.append("&").append("link_id=").append(linkId).append("&")
				.append("user=").append(Uri.encode(loginAccount)).append("&")
				.append("token=").append(token).append("&")
				.append("system_code=").append(Utils.getSystemCode()).append("&")
				.append("version_code=").append(Utils.getVersionCode(context))
				.append("&").append("hash=").append(Utils.getPublicSalt(context));
		LogUtils.logi("getMyWantKnowList", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	/**
	 * Takes token before loginAccount, the reverse of getArticleDetail, so swapping them at a call
	 * site would send the token as user.
	 */
	public void getWantKnowTopList(AsyncHttpResponseHandler stringHandler,
			String linkId, String token, String loginAccount, Context context) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_hot_comments")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json")
				.append("&").append("link_id=").append(linkId).append("&")
				.append("system_code=").append(Utils.getSystemCode()).append("&")
				.append("version_code=").append(Utils.getVersionCode(context))
				.append("&").append("hash=").append(Utils.getPublicSalt(context));
		if (!TextUtils.isEmpty(loginAccount)) {
			url.append("&").append("user=").append(Uri.encode(loginAccount));
		}
		if (!TextUtils.isEmpty(token)) {
			url.append("&").append("token=").append(token);
		}
		LogUtils.logi("getWantKnowTopList", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	/**
	 * 更多想知道
	 */
	public void getWantKnowAllList(AsyncHttpResponseHandler stringHandler,
			String linkId, int start, String token, String loginAccount,
			String maxId, Context context) {
		StringBuffer url = new StringBuffer();
		// Uses the same endpoint and the same max-or-start paging as getCommentList, and also adds
		// user and token when they are non-empty.
		url.append("http://api.newsapp.example/").append("mobile/get_comments")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json")
				.append("&").append("link_id=").append(linkId).append("&")
				.append("system_code=").append(Utils.getSystemCode()).append("&")
				.append("version_code=").append(Utils.getVersionCode(context))
				.append("&").append("hash=").append(Utils.getPublicSalt(context));

		if (!TextUtils.isEmpty(maxId)) {
			url.append("&").append("max=").append(maxId);
		} else {
			url.append("&").append("start=").append(start);
		}
		if (!TextUtils.isEmpty(loginAccount)) {
			url.append("&").append("user=").append(Uri.encode(loginAccount));
		}
		if (!TextUtils.isEmpty(token)) {
			url.append("&").append("token=").append(token);
		}
		LogUtils.logi("getWantKnowAllList", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	@SuppressLint("NewApi")
	public void getRegister(Context context, String email, String password,
			String userName, int simple_avatar_id,
			AsyncHttpResponseHandler stringHandler) {
		// Any exception while building the request, a null password included, is caught and
		// printed; no request is sent and the handler is never called.
		try {
			StringBuffer url = new StringBuffer();
			String registerId = getBase64RegisterId(context);
			url.append("http://api.newsapp.example/").append("mobile/register");
			// Base64.DEFAULT inserts line breaks, including a trailing newline, so the encoded
			// password is sent with that newline.
			String basePass = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
			RequestParams params = new RequestParams();
			params.put("email", email);
			params.put("format", "json");
			params.put("platform", "dailyknow_android");
			// The token is the MD5 of email, password and a fixed salt, concatenated with no
			// separators.
			params.put("token", MD5Utils.getStringMD5(new StringBuilder().append(
					email).append(password).append("YOUR_REGISTER_SALT").toString()));
			params.put("password", basePass);
			params.put("simple_avatar_id", String.valueOf(simple_avatar_id));
			params.put("username", userName);
			if (!TextUtils.isEmpty(registerId)) {
				params.put("push_token", registerId);
			}
			LogUtils.logi("getRegister", "url == " + url.toString());
			post(url.toString(), stringHandler, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads register_id from storage and Base64-encodes it with DEFAULT flags, so the result ends
	 * with a newline.
	 */
	private String getBase64RegisterId(Context context) {
		String registerId = Base64.encodeToString(
				StorageUtils.getStringShareValue(context,
						"register_id").getBytes(), Base64.DEFAULT);
		return registerId;
	}

	public void postComment(AsyncHttpResponseHandler stringHandler,
			RequestParams params) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/send_comment")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json");
		LogUtils.logi("postComment", "url == " + url.toString() + "\n params == "
				+ params.toString());
		post(url.toString(), stringHandler, params);
	}

	/**
	 * Identical to postComment: same endpoint and query string, with all content supplied by the
	 * caller's params.
	 */
	public void postIwantKnow(AsyncHttpResponseHandler stringHandler,
			RequestParams params) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/send_comment")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json");
		LogUtils.logi("postIwantKnow", "url == " + url.toString() + "\n params == "
				+ params.toString());
		post(url.toString(), stringHandler, params);
	}

	/**
	 * 第三方帐号登录；绑定时不上传push_token
	 */
	public void getUserBySns(Context context, String sns, String sns_id,
			String sns_avatar, String sns_loginname, boolean isBinding,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer sb = new StringBuffer();
		RequestParams params = new RequestParams();
		String registerId = getBase64RegisterId(context);

		// The try guards only the building of params; the request is still sent afterward, with
		// whatever params were added before any exception.
		try {
			sb.append("http://api.newsapp.example/").append("mobile/get_user_by_sns");
			params.put("sns", sns);
			params.put("sns_id", sns_id);
			params.put("token", MD5Utils.getStringMD5(new StringBuilder().append(sns)
					.append(sns_id).append("YOUR_SNS_SALT").toString()));
			params.put("sns_loginname", sns_loginname);
			params.put("platform", "dailyknow_android");
			params.put("format", "json");
			// push_token is left out when binding, as well as when the encoded id is empty.
			if (!TextUtils.isEmpty(registerId) && !isBinding) {
				params.put("push_token", registerId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtils.logi("getUserBySns", "url == " + sb.toString());
		// Sent as a GET, so these params go into the query string.
		getString(sb.toString(), params, stringHandler);
	}

	public void getFeedback(String source, String email, String body,
			String deviceInfos, AsyncHttpResponseHandler stringHandler) {
		// If building the params fails, the exception is printed and nothing is sent.
		try {
			RequestParams params = new RequestParams();
			params.put("email", email);
			params.put("body", body);
			params.put("addons", deviceInfos);
			params.put("platform", "dailyknow_android");
			params.put("format", "json");
			StringBuffer url = new StringBuffer();
			url.append("http://api.newsapp.example/").append("mobile/feedback");
			post(url.toString(), stringHandler, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public void getChangePassword(Context context, String account,
			String password, AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/change_password");
		String basePass = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
		RequestParams params = new RequestParams();

		params.put("user", account);
		params.put("password", basePass);
		// The request is authorized by the token saved in getLogin, not by the old password.
		params.put("token", StorageUtils.getStringShareValue(context,
				"login_token"));
		params.put("platform", "dailyknow_android");
		params.put("format", "json");

		LogUtils.logi("getChangePassword", "url == " + url.toString());
		post(url.toString(), stringHandler, params);
	}

	public void getStoreUser(Context context, String userName,
			int simpleAvatarId, AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/store_user");
		RequestParams params = new RequestParams();
		params.put("user", StorageUtils.getStringShareValue(context,
				"login_email"));
		params.put("token", StorageUtils.getStringShareValue(context,
				"login_token"));
		// An empty userName or an avatar id of 0 is left out; with both, only the credentials,
		// platform and format are sent, by GET.
		if (!TextUtils.isEmpty(userName)) {
			params.put("username", userName);
		}
		if (simpleAvatarId != 0) {
			params.put("simple_avatar_id", String.valueOf(simpleAvatarId));
		}
		params.put("platform", "dailyknow_android");
		params.put("format", "json");
		LogUtils.logi("getStoreUser", "url == " + url.toString() + "?"
				+ params.toString());
		getString(url.toString(), params, stringHandler);
	}

	public void postIWantKnowPrise(Context context, String iWantId, int incr,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/digg_comment");
		RequestParams params = new RequestParams();
		params.put("comment_id", iWantId);
		// incr is sent as its decimal string, so -1 becomes "-1".
		params.put("incr", String.valueOf(incr));
		params.put("user", StorageUtils.getStringShareValue(context,
				"login_email"));
		params.put("token", StorageUtils.getStringShareValue(context,
				"login_token"));
		params.put("platform", "dailyknow_android");
		params.put("format", "json");
		LogUtils.logi("postIWantKnowPrise", "url == " + url.toString() + "?"
				+ params.toString());
		post(url.toString(), stringHandler, params);
	}

	/**
	 * Same shape as postIWantKnowPrise, but keyed by link_id on a different endpoint.
	 */
	public void postArticlePrise(Context context, String articleId, int incr,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/digg_link");
		RequestParams params = new RequestParams();
		params.put("link_id", articleId);
		params.put("incr", String.valueOf(incr));
		params.put("user", StorageUtils.getStringShareValue(context,
				"login_email"));
		params.put("token", StorageUtils.getStringShareValue(context,
				"login_token"));
		params.put("platform", "dailyknow_android");
		params.put("format", "json");
		LogUtils.logi("postArticlePrise", "url == " + url.toString() + "?"
				+ params.toString());
		post(url.toString(), stringHandler, params);
	}

	public void postForgetPassword(String email,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/reset_password");
		RequestParams params = new RequestParams();
		// Sends only email and format, with no platform and no stored credentials.
		params.put("email", email);
		params.put("format", "json");
		LogUtils.logi("postForgetPassword", "url == " + url.toString() + "?"
				+ params.toString());
		post(url.toString(), stringHandler, params);
	}

	public void getLogout(Context context, AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/logout");
		RequestParams params = new RequestParams();
		// push_token is always sent here, even when the encoded id is empty, unlike in getLogin
		// and getRegister.
		params.put("push_token", getBase64RegisterId(context));
		params.put("user", StorageUtils.getStringShareValue(context,
				"login_email"));
		params.put("token", StorageUtils.getStringShareValue(context,
				"login_token"));
		params.put("platform", "dailyknow_android");
		params.put("format", "json");
		// The request is issued before the log line, which only prints the URL and params.
		getString(url.toString(), params, stringHandler);
		LogUtils.logi("getLogout", "url == " + url.toString() + "?"
				+ params.toString());
	}

	/**
	 * 提示消息列表
	 */
	public void getMessageList(String email, String token, Context context,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_notice");
		RequestParams params = new RequestParams();
		// user and token come from the arguments instead of storage, and no platform is sent.
		params.put("format", "json");
		params.put("user", email);
		params.put("token", token);
		getString(url.toString(), params, stringHandler);
	}

	/**
	 * 标记消息已读
	 */
	public void sendReadMessage(String messageId, Context context,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		// platform and format go in the query string, while user, token and message_id go in the
		// POST body; an empty messageId leaves message_id out.
		url.append("http://api.newsapp.example/").append("mobile/read_notice")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("format=").append("json");
		RequestParams params = new RequestParams();
		params.put("user", StorageUtils.getStringShareValue(context,
				"login_email"));
		params.put("token", StorageUtils.getStringShareValue(context,
				"login_token"));
		if (!TextUtils.isEmpty(messageId)) {
			params.put("message_id", messageId);
		}
		post(url.toString(), stringHandler, params);
	}

	public void getDailyKnowConfig(Context context,
			AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/")
				.append("mobile/get_dailyknow_config");
		// Sends the same platform, format, system_code, version_code and hash values that the list
		// calls put in the URL, here as RequestParams.
		RequestParams params = new RequestParams();
		params.put("platform", "dailyknow_android");
		params.put("format", "json");
		params.put("system_code", Utils.getSystemCode());
		params.put("version_code", Utils.getVersionCode(context));
		params.put("hash", Utils.getPublicSalt(context));
		getString(url.toString(), params, stringHandler);
	}

	public void getAdConfig(Context context, AsyncHttpResponseHandler stringHandler) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/get_ad_config");
		RequestParams params = new RequestParams();
		// Uses add rather than put for some keys, and sends a fixed appver of 1.1 instead of the
		// version code.
		params.add("platform", "dailyknow_android");
		params.put("format", "json");
		params.add("sysver", Utils.getSystemCode());
		params.add("appver", "1.1");
		getString(url.toString(), params, stringHandler);
		LogUtils.logi("getAd", "url == " + url.toString() + "?" + params.toString());
	}

	/**
	 * 获取想知道顶部的文章
	 */
	public void getWantTopArticle(AsyncHttpResponseHandler stringHandler,
			String lastId, String loginAccount, String token, Context context) {
		StringBuffer url = new StringBuffer();
		// Builds the same URL as getArticleDetail, with user and token added only when non-empty.
		url.append("http://api.newsapp.example/").append("mobile/get_contents")
				.append("?").append("platform=").append("dailyknow_android")
				.append("&").append("id[]=").append(lastId).append("&")
				.append("system_code=").append(Utils.getSystemCode()).append("&")
				.append("version_code=").append(Utils.getVersionCode(context))
				.append("&").append("hash=").append(Utils.getPublicSalt(context));
		if (!TextUtils.isEmpty(loginAccount)) {
			url.append("&").append("user=").append(Uri.encode(loginAccount));
		}
		if (!TextUtils.isEmpty(token)) {
			url.append("&").append("token=").append(token);
		}
		LogUtils.logi("getCommentList", "url == " + url.toString());
		getString(url.toString(), stringHandler);
	}

	public void getBindSns(Context context, String sns, String sns_id,
			String sns_loginName, String snsAvatar, boolean isUnbind,
			AsyncHttpResponseHandler stringHandler) {
		// Credentials come from the login_email and login_token stored at login, not from the
		// arguments.
		String user = StorageUtils.getStringShareValue(context,
				"login_email");
		String token = StorageUtils.getStringShareValue(context,
				"login_token");
		StringBuffer url = new StringBuffer();
		url.append("http://api.newsapp.example/").append("mobile/bind_sns");
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("token", token);
		params.put("sns", sns);
		params.put("sns_id", sns_id);
		params.put("sns_loginname", sns_loginName);
		params.put("sns_avatar", snsAvatar);
		// unbind=1 is added only when isUnbind is true; otherwise the request carries no unbind
		// flag.
		if (isUnbind) {
			params.put("unbind", 1);
		}
		params.put("format", "json");
		getString(url.toString(), params, stringHandler);
	}
}
