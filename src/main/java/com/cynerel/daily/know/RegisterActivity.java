/*
 * Walks a new user through three registration panels: email and password, then a nickname, then
 * one of four preset avatars, each sent to the server before the next panel shows. firstStep
 * registers the account, and handleRegisterResponse stores the returned fields, requests a login
 * salt and reveals panel two; secondStep sends the nickname and its handler reveals panel three;
 * confirm sends the avatar number, and its handler saves it, posts a LoginObject and finishes. The
 * shared nextButton picks its step from which panel is visible. A press makes it unclickable until
 * a rejection or server reply re-enables it. An EventBus Exit event closes the screen.
 */
package com.cynerel.daily.know;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.LoginObject;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.CleanEditText;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click on this screen goes through the single onClick switch keyed on view id, and the
 * three overridden onEventMainThread handlers at the end receive EventBus events while the
 * activity is registered.
 */
@SuppressLint("NewApi")
public class RegisterActivity extends Activity implements GlobalInterface,
		OnClickListener {

	private static final String TAG = "RegisterActivity";
	/**
	 * Latest text read from the form by the watchers, firstStep and secondStep; password is also
	 * used for the hash stored after a successful registration.
	 */
	private String nickName;
	private String email;
	private String password;
	private String passwordAgain;
	private CleanEditText nickNameEdit;
	private CleanEditText emailEdit;
	private CleanEditText loginPwdEdit;
	private CleanEditText confirmEdit;
	/**
	 * Buttons inside the panels; nextStepButton3 starts disabled and only the avatar setters
	 * enable it.
	 */
	private Button nextStepButton1;
	private Button nextStepButton2;
	private Button nextStepButton3;
	private TextView useRuleText1;
	private TextView useRuleText2;
	private ImageView headIcon1;
	private ImageView headIcon2;
	private ImageView headIcon3;
	private ImageView headIcon4;
	/**
	 * Plain, non-highlighted drawable id of the chosen avatar; it stays 0 until a setter runs, and
	 * confirm maps it to the number 1 to 4.
	 */
	private int headIconSelectId;
	/**
	 * The three step panels; the response handlers hide one and show the next, and onClick reads
	 * their visibility to choose the step the shared next button runs.
	 */
	private RelativeLayout centerLayout1;
	private LinearLayout centerLayout2;
	private LinearLayout centerLayout3;
	/**
	 * Shared next button: background alpha 154 looks dimmed and 255 looks complete, but only
	 * clickability actually blocks repeat presses.
	 */
	private Button nextButton;
	private Button backButton;
	/**
	 * Step indicators: a point is drawn at full alpha once its step is reached and at 154, about
	 * 60% of 255, before that.
	 */
	private ImageView point1;
	private ImageView point2;
	private ImageView point3;
	/**
	 * Margins for the four avatar views, rebuilt on every selection: icons 1 and 3 get a 30 px
	 * right margin, icons 2 and 4 a 30 px left margin, and the selected icon's margin drops to 10.
	 */
	private LinearLayout.LayoutParams params = null;
	private LinearLayout.LayoutParams params2 = null;
	private LinearLayout.LayoutParams params3 = null;
	private LinearLayout.LayoutParams params4 = null;
	/**
	 * Shown by confirm and dismissed by both outcomes of the avatar request.
	 */
	private CustomProgressDialog progressDialog;
	/**
	 * Containers of the avatar views; each avatar setter changes the gravity of the chosen icon's
	 * container.
	 */
	private LinearLayout layout1;
	private LinearLayout layout2;
	private LinearLayout layout3;
	private LinearLayout layout4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		// Registered here and unregistered in onDestroy, so the event handlers below run only
		// while this activity exists.
		EventBus.getDefault().register(this);
		initUI();
		// Runs after initUI because it dereferences the views initUI looks up.
		setFontInGloble();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is paired: started here and ended in onPause under the same name.
		MobclickAgent.onPageStart("RegisterActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterActivity");
		MobclickAgent.onPause(this);
	}

	@SuppressLint("NewApi")
	private void initUI() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);
		nextButton.getBackground().setAlpha(154); // 0~255透明度值
		point1 = (ImageView) findViewById(R.id.iv_point1);
		point2 = (ImageView) findViewById(R.id.iv_point2);
		point3 = (ImageView) findViewById(R.id.iv_point3);
		// Only the first step indicator starts fully opaque.
		point1.setImageAlpha(255);
		point2.setImageAlpha(154);
		point3.setImageAlpha(154);

		centerLayout1 = (RelativeLayout) findViewById(R.id.ll_rigist_center);
		emailEdit = (CleanEditText) findViewById(R.id.et_email);
		loginPwdEdit = (CleanEditText) findViewById(R.id.et_login_pwd);
		confirmEdit = (CleanEditText) findViewById(R.id.et_confirm);
		nextStepButton1 = (Button) findViewById(R.id.btn_next_step);
		nextStepButton1.getBackground().setAlpha(154); // 0~255透明度值
		nextStepButton1.setOnClickListener(this);
		useRuleText1 = (TextView) findViewById(R.id.tv_use_rule1);
		useRuleText1.setOnClickListener(this);

		// Recomputes the next button's brightness on every edit: dim if email, password or
		// confirmation is empty or the two passwords differ, so 'abc123' against 'abc12' stays
		// dim. Only the password and confirmation fields carry this check, so editing just the
		// email does not refresh it.
		loginPwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				email = emailEdit.getText().toString();
				password = loginPwdEdit.getText().toString();
				passwordAgain = confirmEdit.getText().toString();
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
						|| TextUtils.isEmpty(passwordAgain)
						|| !password.equals(passwordAgain)) {
					nextButton.getBackground().setAlpha(154); // 0~255透明度值
				} else {
					nextButton.getBackground().setAlpha(255); // 0~255透明度值
				}
			}
		});

		// Same check as the password watcher, so an edit in either password field updates the
		// button.
		confirmEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				email = emailEdit.getText().toString();
				password = loginPwdEdit.getText().toString();
				passwordAgain = confirmEdit.getText().toString();
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
						|| TextUtils.isEmpty(passwordAgain)
						|| !password.equals(passwordAgain)) {
					nextButton.getBackground().setAlpha(154); // 0~255透明度值
				} else {
					nextButton.getBackground().setAlpha(255); // 0~255透明度值
				}
			}
		});

		// The keyboard's done action on the confirmation field runs the same validation as the
		// next button; returning false leaves the event unconsumed, so the default done handling
		// still happens.
		confirmEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					firstStep();
				}
				return false;
			}
		});

		centerLayout2 = (LinearLayout) findViewById(R.id.ll_rigist_center2);
		nickNameEdit = (CleanEditText) findViewById(R.id.et_nick_name);
		nextStepButton2 = (Button) findViewById(R.id.btn_next_step2);
		nextStepButton2.setOnClickListener(this);
		useRuleText2 = (TextView) findViewById(R.id.tv_use_rule2);
		useRuleText2.setOnClickListener(this);

		// Bright only for a non-empty nickname that Utils.hasCrossSciptRisk does not flag; the
		// 10-character limit is checked only in secondStep. Writing nickName here also keeps that
		// field equal to the box's current text.
		nickNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				nickName = nickNameEdit.getText().toString();
				if (TextUtils.isEmpty(nickName)
						|| Utils.hasCrossSciptRisk(nickName)) {
					nextButton.getBackground().setAlpha(154); // 0~255透明度值
				} else {
					nextButton.getBackground().setAlpha(255); // 0~255透明度值
				}
			}
		});

		// Done on the nickname keyboard submits the nickname just as the next button does.
		nickNameEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					secondStep();
				}
				return false;
			}
		});

		centerLayout3 = (LinearLayout) findViewById(R.id.ll_rigist_center3);
		headIcon1 = (ImageView) findViewById(R.id.iv_head_icon1);
		headIcon2 = (ImageView) findViewById(R.id.iv_head_icon2);
		headIcon3 = (ImageView) findViewById(R.id.iv_head_icon3);
		headIcon4 = (ImageView) findViewById(R.id.iv_head_icon4);
		headIcon1.setOnClickListener(this);
		headIcon2.setOnClickListener(this);
		headIcon3.setOnClickListener(this);
		headIcon4.setOnClickListener(this);
		nextStepButton3 = (Button) findViewById(R.id.btn_start_zhidao);
		nextStepButton3.setOnClickListener(this);
		nextStepButton3.getBackground().setAlpha(154); // 0~255透明度值
		// Kept disabled until an avatar setter runs, so confirm is never reached with
		// headIconSelectId still 0.
		nextStepButton3.setEnabled(false);
		// Starting margins match the unselected state that the avatar setters restore.
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);
		headIcon1.setLayoutParams(params);
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);
		headIcon2.setLayoutParams(params2);
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);
		headIcon3.setLayoutParams(params3);
		params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);
		headIcon4.setLayoutParams(params4);
		layout1 = (LinearLayout) findViewById(R.id.ll_head_icon1);
		layout2 = (LinearLayout) findViewById(R.id.ll_head_icon2);
		layout3 = (LinearLayout) findViewById(R.id.ll_head_icon3);
		layout4 = (LinearLayout) findViewById(R.id.ll_head_icon4);
		// Created once and reused for every show and dismiss.
		progressDialog = new CustomProgressDialog(RegisterActivity.this);
	}

	/**
	 * Applies the application-wide ZhidaoApplication.typeface directly to each text view's Paint;
	 * a view missing from this list keeps its default font.
	 */
	private void setFontInGloble() {
		emailEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
		loginPwdEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
		confirmEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
		useRuleText1.getPaint().setTypeface(ZhidaoApplication.typeface);
		nickNameEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
		useRuleText2.getPaint().setTypeface(ZhidaoApplication.typeface);
		backButton.getPaint().setTypeface(ZhidaoApplication.typeface);
		nextStepButton2.getPaint().setTypeface(ZhidaoApplication.typeface);
		nextButton.getPaint().setTypeface(ZhidaoApplication.typeface);
		nextStepButton1.getPaint().setTypeface(ZhidaoApplication.typeface);
		nextStepButton3.getPaint().setTypeface(ZhidaoApplication.typeface);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back also returns RESULT_OK, the same code set after the avatar step completes.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_start_zhidao:
			confirm();
			break;
		case R.id.btn_next:
			// Blocked here and made clickable again by every validation failure and by both
			// register and nickname response handlers, which stops a second tap from sending
			// another request while one is pending. With the avatar panel visible neither branch
			// runs, and the button is hidden at that point.
			nextButton.setClickable(false);
			if (centerLayout1.getVisibility() == View.VISIBLE) {
				firstStep();
			} else if (centerLayout2.getVisibility() == View.VISIBLE) {
				secondStep();
			}
			break;
		case R.id.tv_use_rule1:
		// Both rule links, one per panel, open the same screen.
		case R.id.tv_use_rule2:
			Intent intent = new Intent(RegisterActivity.this,
					UseRuleActivity.class);
			startActivity(intent);
			break;
		// Each avatar view has its own setter; all four enable the start button.
		case R.id.iv_head_icon1:
			setRedHeadIcon();
			break;
		case R.id.iv_head_icon2:
			setYellowHeadIcon();
			break;
		case R.id.iv_head_icon3:
			setBlueHeadIcon();
			break;
		case R.id.iv_head_icon4:
			setGreenHeadIcon();
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights the fourth avatar: swaps in its _onclick image while restoring plain images on
	 * the others, records the plain green id for confirm, and narrows this icon's left margin from
	 * 30 to 10 px with its container centred vertically.
	 */
	private void setGreenHeadIcon() {
		nextStepButton3.setEnabled(true);
		nextStepButton3.getBackground().setAlpha(255); // 0~255透明度值
		headIcon1.setImageResource(R.drawable.ic_head_red);
		headIcon2.setImageResource(R.drawable.ic_head_yellow);
		headIcon3.setImageResource(R.drawable.ic_head_blue);
		headIcon4.setImageResource(R.drawable.ic_head_green_onclick);
		headIconSelectId = R.drawable.ic_head_green;
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);
		headIcon1.setLayoutParams(params);
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);
		headIcon2.setLayoutParams(params2);
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);
		headIcon3.setLayoutParams(params3);
		params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params4.setMargins(10, 0, 0, 0);
		layout4.setGravity(Gravity.CENTER_VERTICAL);
		headIcon4.setLayoutParams(params4);
	}

	/**
	 * Highlights the third avatar, recording the plain blue id; its right margin drops from 30 to
	 * 10 px and its container aligns right and centred vertically.
	 */
	private void setBlueHeadIcon() {
		nextStepButton3.setEnabled(true);
		nextStepButton3.getBackground().setAlpha(255); // 0~255透明度值
		headIcon1.setImageResource(R.drawable.ic_head_red);
		headIcon2.setImageResource(R.drawable.ic_head_yellow);
		headIcon3.setImageResource(R.drawable.ic_head_blue_onclick);
		headIcon4.setImageResource(R.drawable.ic_head_green);
		headIconSelectId = R.drawable.ic_head_blue;
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);
		headIcon1.setLayoutParams(params);
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);
		headIcon2.setLayoutParams(params2);
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 10, 0);
		layout3.setGravity(Gravity.RIGHT
				| Gravity.CENTER_VERTICAL);
		headIcon3.setLayoutParams(params3);
		params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);
		headIcon4.setLayoutParams(params4);
	}

	/**
	 * Highlights the second avatar, recording the plain yellow id; its left margin drops from 30
	 * to 10 px and its container is centred vertically.
	 */
	private void setYellowHeadIcon() {
		nextStepButton3.setEnabled(true);
		nextStepButton3.getBackground().setAlpha(255); // 0~255透明度值
		headIcon1.setImageResource(R.drawable.ic_head_red);
		headIcon2.setImageResource(R.drawable.ic_head_yellow_onclick);
		headIcon3.setImageResource(R.drawable.ic_head_blue);
		headIcon4.setImageResource(R.drawable.ic_head_green);
		headIconSelectId = R.drawable.ic_head_yellow;
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 30, 0);
		headIcon1.setLayoutParams(params);
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params2.setMargins(10, 0, 0, 0);
		layout2.setGravity(Gravity.CENTER_VERTICAL);
		headIcon2.setLayoutParams(params2);
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);
		headIcon3.setLayoutParams(params3);
		params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);
		headIcon4.setLayoutParams(params4);
	}

	/**
	 * Highlights the first avatar, recording the plain red id; its right margin drops from 30 to
	 * 10 px and its container aligns right and centred vertically.
	 */
	private void setRedHeadIcon() {
		nextStepButton3.setEnabled(true);
		nextStepButton3.getBackground().setAlpha(255); // 0~255透明度值
		headIcon1.setImageResource(R.drawable.ic_head_red_onclick);
		headIcon2.setImageResource(R.drawable.ic_head_yellow);
		headIcon3.setImageResource(R.drawable.ic_head_blue);
		headIcon4.setImageResource(R.drawable.ic_head_green);
		headIconSelectId = R.drawable.ic_head_red;
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 10, 0);
		layout1.setGravity(Gravity.RIGHT
				| Gravity.CENTER_VERTICAL);
		headIcon1.setLayoutParams(params);
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 0, 0, 0);
		headIcon2.setLayoutParams(params2);
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params3.setMargins(0, 0, 30, 0);
		headIcon3.setLayoutParams(params3);
		params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params4.setMargins(30, 0, 0, 0);
		headIcon4.setLayoutParams(params4);
	}

	/**
	 * Checks run in order: empty, longer than 10 characters, then Utils.hasCrossSciptRisk; the
	 * first failure shows its toast and re-enables next. A 12-character name fails the length
	 * check before the risk check runs. The empty check does not trim, so a name of spaces reaches
	 * the later checks. A passing name goes to getStoreUser with 0 as the avatar number, and the
	 * reply lands in GetChangeNickNameResponse.
	 */
	private void secondStep() {
		nickName = nickNameEdit.getText().toString();

		if (TextUtils.isEmpty(nickName)) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_input_empty));
			nextButton.setClickable(true);
		} else if (nickName.length() > 10) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_nick_can_not_large_than_ten));
			nextButton.setClickable(true);
		} else if (Utils.hasCrossSciptRisk(nickName)) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_nick_name_wrong));
			nextButton.setClickable(true);
		} else {
			HttpRequestHelper.getInstance().getStoreUser(
					RegisterActivity.this, nickName, 0,
					new GetChangeNickNameResponse());
		}
	}

	/**
	 * Checks run in a fixed order so the user sees one message at a time: blank email, malformed
	 * email, blank password or confirmation, password shorter than 6, mismatch. Blank means empty
	 * after trim, but the length counts untrimmed characters: '   ab ' has length 6 and passes.
	 * Only when all pass is getRegister called, with an empty string and 0 as its extra arguments,
	 * and GetRegisterResponse gets the reply.
	 */
	private void firstStep() {
		email = emailEdit.getText().toString();
		password = loginPwdEdit.getText().toString();
		passwordAgain = confirmEdit.getText().toString();

		if (email == null || email.trim().equals("")) {
			ToastUtils.showShort(RegisterActivity.this,
					getString(R.string.tip_input_empty));
			nextButton.setClickable(true);
		} else if (!Utils.checkCorrectEmail(email)) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_please_input_correct_email));
			nextButton.setClickable(true);
		} else if (password == null || password.trim().equals("")
				|| passwordAgain == null || passwordAgain.trim().equals("")) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_input_empty));
			nextButton.setClickable(true);

		}  else if (password.length() < 6) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_less_then_six_letter));
			nextButton.setClickable(true);
		} else if (!password.equals(passwordAgain)) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_pwd_not_match));
			nextButton.setClickable(true);
		} else {
			HttpRequestHelper.getInstance().getRegister(RegisterActivity.this,
					email, password, "", 0, new GetRegisterResponse());
		}
	}

	/**
	 * Maps the recorded plain drawable id to the avatar number sent to the server: red 1, yellow
	 * 2, blue 3, green 4. Any other id, including 0, would leave 0, which the disabled start
	 * button prevents. The nickname argument is an empty string here, while secondStep passes the
	 * name and 0. The number also goes to the handler for Utils.setHeadIcon.
	 */
	private void confirm() {
		// Shown before the request; both outcomes of GetChangeHeadIconResponse dismiss it.
		showProgressDialog();

		int simple_avar_id = 0;
		switch (headIconSelectId) {
		case R.drawable.ic_head_blue:
			simple_avar_id = 3;
			break;
		case R.drawable.ic_head_green:
			simple_avar_id = 4;
			break;
		case R.drawable.ic_head_red:
			simple_avar_id = 1;
			break;
		case R.drawable.ic_head_yellow:
			simple_avar_id = 2;
			break;
		}

		HttpRequestHelper.getInstance().getStoreUser(RegisterActivity.this, "",
				simple_avar_id, new GetChangeHeadIconResponse(simple_avar_id));
	}

	private void showProgressDialog() {
		progressDialog.show();
	}

	private void dismissDialog() {
		progressDialog.dismiss();
	}

	/**
	 * Re-enables next on both outcomes; on success it does so before parsing, so an unreadable
	 * body still leaves the button usable.
	 */
	class GetRegisterResponse extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_network_error));
			nextButton.setClickable(true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			nextButton.setClickable(true);
			handleRegisterResponse(responseBody);
		}
	}

	/**
	 * status is compared as the string 'true'; optString gives an empty string when the key is
	 * absent, which takes the failure branch. On success the salt request starts before the fields
	 * are read. If any key below is missing, getString throws JSONException after that request is
	 * sent but before anything is stored, and the network-error toast shows instead.
	 */
	private void handleRegisterResponse(byte[] responseBytes) {
		String response = new String(responseBytes);
		try {
			JSONObject jsonObject = new JSONObject(response);
			String status = jsonObject.optString("status");
			if (status.equals("true")) {
				HttpRequestHelper.getInstance().getLoginSalt(email,
						new GetLoginSaltAsync());

				// This local email shadows the field, so the stored login_email and the hash input
				// below come from the server reply, not from the edit box.
				String loginname = jsonObject.getString("loginname");
				String id = jsonObject.getString("id");
				String token = jsonObject.getString("token");
				String email = jsonObject.getString("email");
				String username = jsonObject.getString("username");

				// Values are written one key at a time, in this order, to shared storage.
				StorageUtils.setShareValue(RegisterActivity.this, "id", id);
				StorageUtils.setShareValue(RegisterActivity.this, "login_status", status);
				StorageUtils.setShareValue(RegisterActivity.this, "login_name", loginname);
				StorageUtils.setShareValue(RegisterActivity.this, "id", id);
				StorageUtils.setShareValue(RegisterActivity.this, "login_token", token);
				StorageUtils.setShareValue(RegisterActivity.this, "login_email", email);
				StorageUtils.setShareValue(RegisterActivity.this, "nick_name", username);
				StorageUtils.setShareValue(RegisterActivity.this,
						"first_login_by_account", true);
				StorageUtils.setShareValue(RegisterActivity.this,
						"login_possword", MD5Utils.getStringMD5(email + password));

				// Moves to the nickname panel and lights the second indicator; next is dimmed
				// until the nickname watcher brightens it.
				centerLayout1.setVisibility(View.GONE);
				centerLayout2.setVisibility(View.VISIBLE);
				point2.setImageAlpha(255);
				nextButton.getBackground().setAlpha(154); // 0~255透明度值
			} else {
				// Code 3 gets the already-registered message; any other rejection shows the
				// server's own message text.
				if (jsonObject.optInt("code") == 3) {
					ToastUtils.showCenterToast(RegisterActivity.this,
							getString(R.string.tip_account_has_regist));
				} else {
					ToastUtils.showCenterToast(RegisterActivity.this,
							jsonObject.optString("message"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.showShort(RegisterActivity.this,
					getString(R.string.tip_network_error));
		}
	}

	/**
	 * Both outcomes make next clickable again so the user can retry the nickname.
	 */
	private class GetChangeNickNameResponse extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Shows the raw failure body when there is one, else the generic network error.
			ToastUtils.showShort(RegisterActivity.this,
					responseBody != null ? new String(responseBody)
							: getString(R.string.tip_network_error));
			nextButton.setClickable(true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			nextButton.setClickable(true);
			// The body is decoded with the platform default charset.
			String response = new String(responseBody);
			handleChangeUserNameResponse(response);
		}
	}

	/**
	 * On 'true' the nickName field, which the watcher keeps equal to the box's text, overwrites
	 * the nick_name saved at registration. The handler then switches to the avatar panel, lights
	 * the third indicator, hides next because that panel has its own start button, and closes the
	 * keyboard.
	 */
	private void handleChangeUserNameResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.optString("status").equals("true")) {
				ToastUtils.showShort(RegisterActivity.this,
						getString(R.string.tip_update_nick_name_success));

				StorageUtils.setShareValue(RegisterActivity.this, "nick_name",
						nickName);

				centerLayout2.setVisibility(View.GONE);
				centerLayout3.setVisibility(View.VISIBLE);
				point3.setImageAlpha(255);
				nextButton.setVisibility(View.GONE);
				Utils.hideSoftKeyboard(RegisterActivity.this, nickNameEdit);
			} else {
				// On rejection the nickname panel stays visible for another attempt.
				ToastUtils.showCenterToast(RegisterActivity.this,
						getString(R.string.tip_update_nick_name_fail));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.showShort(RegisterActivity.this,
					getString(R.string.tip_network_error));
		}
	}

	/**
	 * Keeps the avatar number chosen by confirm so onSuccess can pass it to Utils.setHeadIcon; the
	 * progress dialog is dismissed on both outcomes.
	 */
	private class GetChangeHeadIconResponse extends AsyncHttpResponseHandler {
		private int simple_avatar_id;

		public GetChangeHeadIconResponse(int simple_avatar_id) {
			this.simple_avatar_id = simple_avatar_id;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			ToastUtils.showCenterToast(RegisterActivity.this,
					getString(R.string.tip_network_error));
			dismissDialog();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			dismissDialog();
			String response = new String(responseBody);
			try {
				JSONObject jsonObject = new JSONObject(response);
				String status = jsonObject.optString("status");
				if (status.equals("true")) {
					// head_icon stores the plain drawable id, not the 1 to 4 number sent to the
					// server.
					StorageUtils.setShareValue(RegisterActivity.this,
							"head_icon", headIconSelectId);

					StorageUtils.setShareValue(RegisterActivity.this,
							"login_status", status);
					ToastUtils.showCenterToast(RegisterActivity.this,
							getString(R.string.tip_login_success));

					// The result is set before finish so the caller receives it; LoginObject is
					// posted here as well as by the salt handler.
					setResult(RESULT_OK);
					Utils.setHeadIcon(RegisterActivity.this, simple_avatar_id);
					EventBus.getDefault().post(new LoginObject());

					finish();
				} else {
					// On rejection the avatar panel stays open and the start button remains
					// enabled, so the user can press it again.
					ToastUtils.showCenterToast(RegisterActivity.this,
							getString(R.string.tip_login_fail));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showCenterToast(RegisterActivity.this,
						getString(R.string.tip_network_error));
			}
		}
	}

	/**
	 * Runs alongside the nickname and avatar steps and does not hold up the panels. A salt is
	 * stored only when non-empty, yet a LoginObject is posted whenever the body parses; any
	 * exception, including one from a null body, is printed and dropped.
	 */
	private class GetLoginSaltAsync extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Uses the application context because the request can finish after this activity has
			// gone.
			ToastUtils.showShort(getApplicationContext(),
					getString(R.string.tip_network_error));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String response = new String(responseBody);
			try {
				JSONObject jsonObject = new JSONObject(response);
				String salt = jsonObject.optString("salt");

				if (!TextUtils.isEmpty(salt)) {
					StorageUtils.setShareValue(RegisterActivity.this,
							"login_salt", salt);
				}

				EventBus.getDefault().post(new LoginObject());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs the register call in onCreate.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onEventMainThread(Exit e) {
		// Any posted Exit event closes this screen.
		finish();
	}

	/**
	 * No effect on this screen, like the ReadMode handler below; fonts here are set only once, by
	 * setFontInGloble.
	 */
	@Override
	public void onEventMainThread(FontSize fs) {

	}

	@Override
	public void onEventMainThread(ReadMode t) {
		
	}
}
