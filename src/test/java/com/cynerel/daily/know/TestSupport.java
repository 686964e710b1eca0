package com.cynerel.daily.know;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.cynerel.daily.know.db.ZhidaoDBHelper;
import com.cynerel.daily.know.db.helper.ArticleManager;
import com.cynerel.daily.know.db.helper.CommentManager;
import com.cynerel.daily.know.db.helper.IWantKnowManager;
import com.cynerel.daily.know.db.helper.MessageManager;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.stub.StubApiServer;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.loopj.android.http.AsyncHttpClient;

import de.greenrobot.event.EventBus;

import org.robolectric.util.ReflectionHelpers;

/** Joins the tests to the stub API server and waits for the app's background HTTP answers. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stub API server once and points the app at it (http.proxyHost / http.proxyPort). */
	public static void startServer() {
		StubApiServer.startOnce();
	}

	/**
	 * A fresh install against the seeded server: the app's statics (database helpers, managers, the
	 * public salt, the event bus) outlive Robolectric's per-test reset, so they are cleared here.
	 */
	public static void freshStart() {
		startServer();
		StubApiServer.reset();
		// answers still on their way to the screens of the test before are let arrive, then dropped
		ThreadPoolExecutor http = (ThreadPoolExecutor) ((AsyncHttpClient) ReflectionHelpers.getField(
				HttpRequestHelper.getInstance(), "client")).getThreadPool();
		// and so are the screens' delay tasks (AsyncTask's pool), whose results would reach the next test
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 1000 && http.getActiveCount() + tasks.getActiveCount() > 0; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		ZhidaoDBHelper.instance = null;
		for (Class<?> manager : new Class<?>[] { ArticleManager.class, CommentManager.class, IWantKnowManager.class,
				MessageManager.class }) {
			ReflectionHelpers.setStaticField(manager, "instance", null);
		}
		ZhidaoApplication.publicSalt = "";
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the shown TextViews below the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/**
	 * Logs a seed user in as LoginActivity's success path stores it: the server gets a session token
	 * for the user, the app's preferences the login keys.
	 */
	public static void logIn(String email) {
		android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
		StubApiServer.User u = StubApiServer.user(email);
		u.token = "session-" + u.id;
		com.cynerel.daily.know.utils.StorageUtils.setShareValue(c, "login_status", "true");
		com.cynerel.daily.know.utils.StorageUtils.setShareValue(c, "id", String.valueOf(u.id));
		com.cynerel.daily.know.utils.StorageUtils.setShareValue(c, "login_name", u.loginName);
		com.cynerel.daily.know.utils.StorageUtils.setShareValue(c, "nick_name", u.userName);
		com.cynerel.daily.know.utils.StorageUtils.setShareValue(c, "login_email", u.email);
		com.cynerel.daily.know.utils.StorageUtils.setShareValue(c, "login_token", u.token);
		com.cynerel.daily.know.utils.StorageUtils.setShareValue(c, "first_login_by_account", true);
		com.cynerel.daily.know.utils.Utils.setHeadIcon(c, u.avatar);
	}
}
