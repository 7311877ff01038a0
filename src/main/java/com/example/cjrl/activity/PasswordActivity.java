/*
 * Resets an account password in two steps keyed on a phone number. A tap on the get-code button
 * reads and validates the number, makes a random four-digit code on the device and asks the
 * checkphone endpoint about the number. On a "0" reply, a 60-second TimeCount locks the button and
 * sendCode passes the number and code to the service. A tap on confirm checks the typed number
 * against the stored one, checks that both password fields match and that the typed code equals
 * the stored code. It then sends the Base64-encoded password to the modpw endpoint. The phone and
 * code fields carry state from the first tap to the second, so the get-code step must come first.
 */
package com.example.cjrl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.cjrl.R;
import com.example.cjrl.tool.ValidatorUtil;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

public class PasswordActivity extends Activity implements View.OnClickListener {
	private LinearLayout passwor_l;
	private EditText pwdNumber;
	private EditText pwdNewpwd;
	private Button pwdacquire;
	private Button pwdConfirm;
	/**
	 * Code made on the latest get-code tap. modificationPwd compares the typed code with it, so
	 * every new tap makes any earlier code stop matching.
	 */
	private String code;
	private EditText newPwd;
	private EditText etCode;// 验证码
	private String pwd;
	private ImageView passwor_img;
	private RequestQueue queue;
	/**
	 * Number read on the latest get-code tap, stored before it is validated. Confirmation needs
	 * the typed number to equal it, so while it is still null no confirmation can pass.
	 */
	private String phone;
	// 服务地址，可用系统属性cjrl.service指定
	private final String service = System.getProperty("cjrl.service", "http://203.0.113.1:8090");

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); 
		// A window feature must be requested before setContentView, or Android throws, so this
		// order has to stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_password);
		initview();
	}

	private void initview() {
		// One queue serves every request on this screen, so initview must run before any click
		// handler fires.
		queue = Volley.newRequestQueue(this);
		passwor_l = (LinearLayout) findViewById(R.id.L_passwork);
		pwdNumber = (EditText) findViewById(R.id.pwd_number);
		pwdNewpwd = (EditText) findViewById(R.id.pwd_newpwd);
		newPwd = (EditText) findViewById(R.id.pwd);
		etCode = (EditText) findViewById(R.id.pwd_code);
		pwdacquire = (Button) findViewById(R.id.pwd_huoqu);
		pwdConfirm = (Button) findViewById(R.id.pwd_present);
		passwor_img = (ImageView) findViewById(R.id.password_return);
		passwor_img.setOnClickListener(this);
		pwdacquire.setOnClickListener(this);
		pwdConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_return:
			finish();
			break;
		case R.id.pwd_huoqu:
			phone = pwdNumber.getText().toString().trim();
			// nextInt(8999) gives 0 to 8998, so the code runs from 1000 to 9998 and always has
			// four digits. It is replaced on every tap, even when the number is then rejected.
			Random random = new SecureRandom();
			code = String.valueOf(random.nextInt(8999) + 1000);
			boolean isPhone = ValidatorUtil.isMobile(phone);
			if (isPhone) {// 判断手机号码是否正确
				toPhone();
			} else {
				Toast.makeText(this, "手机号码错误", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.pwd_present:
			modificationPwd();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs its checks in order and stops at the first failure with a toast. Only when all of them
	 * pass is the new password sent, so one confirm tap sends at most one request.
	 */
	private void modificationPwd() {
		String number = pwdNumber.getText().toString().trim();// 要和拿验证码的号码相同
		pwd = pwdNewpwd.getText().toString().trim();
		String pwd2 = newPwd.getText().toString().trim();
		String strCode = etCode.getText().toString().trim();
		boolean isPhone = ValidatorUtil.isMobile(number);
		if (number.isEmpty() || (!isPhone)) {
			Toast.makeText(this, "手机号码未输入或错误", Toast.LENGTH_LONG).show();
		} else if (!number.equals(phone) || !isPhone) {
			Toast.makeText(this, "手机号码未输入或错误", Toast.LENGTH_LONG).show();
		} else if (pwd.isEmpty() || pwd2.isEmpty()) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
		} else if (!pwd.equals(pwd2)) {
			Toast.makeText(this, "密码长度不够或两次密码输入不一致", Toast.LENGTH_LONG).show();
		} else if (!strCode.equals(code) || strCode.isEmpty()) {
			Toast.makeText(this, "验证码输入错误", Toast.LENGTH_LONG).show();// 输入验证码错误
		} else {
			try {
				String psw = pwdNewpwd.getText().toString().trim();
				final String pwdmodifica = encryptBASE64(psw);
				// Base64 output may contain '+', '/' and '=', so the password is URL-encoded. The
				// phone goes in as typed, having already passed isMobile.
				String url = service + "/service/modpw?" + "phone=" + phone
						+ "&password=" + URLEncoder.encode(pwdmodifica, "UTF-8");// 修改密码地址
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
						null, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								String data = response
										.optString("data");
								// Only "0" counts as failure. Any other value, including a missing
								// one (optString then returns an empty string), shows success and
								// closes the screen.
								if ("0".equals(data)) {
									Toast.makeText(PasswordActivity.this,
											"密码修改失败", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(PasswordActivity.this,
											"密码修改成功", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								Toast.makeText(PasswordActivity.this,
										"密码", Toast.LENGTH_LONG).show();
							}
						});
				queue.add(jsonObjectRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发验证码到手机上
	 * 
	 * @param phone
	 * @param code
	 */
	private void sendCode(String phone, String code) {
		// The reply body is ignored and only a network or HTTP error shows a toast. The countdown
		// started in toPhone keeps running either way.
		try {
			final String url = service + "/service/checkcode?" + "phone=" + phone + "&code="
					+ code;// 验证码的URL
			// 通过Volley框架请求获取数据
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
					null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(PasswordActivity.this, "接受失败",
									Toast.LENGTH_LONG).show();
						}
					});
			queue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证手机号码并发验证码到手机上
	 */
	private void toPhone() {
		// First step of the code flow. Only a data value of "0" starts the countdown and then
		// sends the stored code; every other reply reports that the number is not registered.
		try {
			final String url = service + "/service/checkphone?" + "phone=" + phone;// 验证号码是否存在的URL
			// 通过Volley框架请求获取数据
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
					null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// 解析收到的json数据
								String data = response.optString("data");
								if ("0".equals(data)) {
									// 60秒倒计时
									TimeCount time = new TimeCount(60000, 1000);
									time.start();
									// 将获取的验证码发送到手机上
									sendCode(phone, code);
								} else {
									Toast.makeText(PasswordActivity.this,
											"手机号码没有注册", Toast.LENGTH_LONG)
											.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(PasswordActivity.this, "接受失败",
									Toast.LENGTH_LONG).show();
						}
					});
			queue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Base64编码，空串或null返回null
	 * 
	 * @param temp
	 * @return 编码结果，失败时为null
	 */
	public static String encryptBASE64(String temp) {
		// Also returns null when encoding throws. NO_WRAP keeps line breaks out of the result, so
		// "ab" becomes "YWI=". modificationPwd only calls it with a non-empty password.
		String encoded = null;
		if (temp == null || temp.length() == 0) {
			return null;
		}

		try {
			byte[] bytes = temp.getBytes("UTF-8");
			encoded = new String(Base64.encode(bytes, 0, bytes.length,
					Base64.NO_WRAP), "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return encoded;
	}

	/**
	 * Counts down on the get-code button. Each tick keeps the button unclickable and shows whole
	 * seconds left, so 42300 ms left shows 42秒. onFinish relabels the button and makes it
	 * clickable again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			pwdacquire.setClickable(false);
			pwdacquire.setText(millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {
			pwdacquire.setText("重新验证");
			pwdacquire.setClickable(true);
		}
	}
}
