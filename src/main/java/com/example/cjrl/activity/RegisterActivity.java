/*
 * Registers a new account by phone number, using a verification code made on the device. The
 * get-code tap validates the number, makes a four-digit code and asks the checkphone endpoint
 * about the number. Only a "1" reply starts the 60-second TimeCount on the button and calls
 * sendCode. The register tap checks the typed number against the one used for the code, checks
 * that the two passwords match and that the typed code is right. It then sends the Base64-encoded
 * password and the fixed source label to the regios endpoint and closes the screen on success. The
 * first tap sets phone and code and the second reads them, so that order is required.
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

public class RegisterActivity extends Activity implements View.OnClickListener {
	private static final int BUFFER_SIZE = 1024;
	private static final String CODE = "code";
	private static final String PWD = "password";
	private static final String PHONE = "phone";
	private static final String SOURCE = "source";
	private EditText number_register;
	private EditText password_register_one;
	private Button regBtn;
	private EditText password_register_two;
	private ImageView return_img;
	private String pwd;
	private Button huoqu_verification;
	private String phone;
	/**
	 * Fixed label, sent URL-encoded as the source parameter of each registration.
	 */
	private String source = "示例日历版";
	// 服务地址，可用系统属性cjrl.service指定
	private final String service = System.getProperty("cjrl.service", "http://203.0.113.1:8090");

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); 
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		initview();
	}

	private EditText etCode;
	private String verification;
	/**
	 * Code made on the latest get-code tap. regAccount compares it with the typed code held in
	 * verification.
	 */
	private String code;
	private RequestQueue queue;

	private void initview() {
		queue = Volley.newRequestQueue(this);
		regBtn = (Button) findViewById(R.id.reg);// 注册
		etCode = (EditText) findViewById(R.id.code);// 验证码
		number_register = (EditText) findViewById(R.id.register_number);//注册手机号
		password_register_one = (EditText) findViewById(R.id.register_password_1);//密码
		password_register_two = (EditText) findViewById(R.id.register_password_2);//密码再输入一次
		huoqu_verification = (Button) findViewById(R.id.huoqu_yanzhengma);//获取验证码
		return_img = (ImageView) findViewById(R.id.register_return);
		return_img.setOnClickListener(this);
		huoqu_verification.setOnClickListener(this);
		regBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_return:
			finish();
			break;
		case R.id.huoqu_yanzhengma:
			phone = number_register.getText().toString().trim();
			boolean isPhone = ValidatorUtil.isMobile(phone);

			// nextInt(8999) returns 0 to 8998, so the code runs from 1000 to 9998. It is replaced
			// on every tap, whether or not the number is valid.
			Random random = new SecureRandom();
			code = String.valueOf(random.nextInt(8999) + 1000);// 获取验证码

			if (isPhone) {
				checkPhone();
			} else {
				Toast.makeText(this, "手机号错误", Toast.LENGTH_LONG).show();// 手机号错误
			}
			break;
		case R.id.reg:
			regAccount();
			break;
		default:
			break;
		}
	}

	/**
	 * 发验证码
	 * 
	 * 
	 * @param phone
	 * @param code
	 */
	private void sendCode(String phone, String code) {
		// Sends the stored code for the number. The reply is read but not used, and only an error
		// shows a toast.
		try {
			final String url = service + "/service/checkcode?" + "phone=" + phone + "&code="+code;
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
					null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							response.optJSONObject("data");
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(RegisterActivity.this, "接受失败",
									Toast.LENGTH_LONG).show();
						}
					});
			queue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 注册
	private void regAccount() {
		// Checks run in order and stop at the first failure with a toast. The number must be valid
		// and equal to the one the code was requested for (phone is null before any get-code tap).
		// Both passwords must be filled in and equal, and the typed code must equal the stored
		// code.
		String number = number_register.getText().toString().trim();// 要和拿验证码的号码相同
		pwd = password_register_one.getText().toString().trim();
		String pwd2 = password_register_two.getText().toString().trim();
		verification = etCode.getText().toString().trim();
		boolean isPhone = ValidatorUtil.isMobile(number);
		if (number.isEmpty() || (!isPhone)) {
			Toast.makeText(this, "手机号码未输入或错误", Toast.LENGTH_LONG).show();
		} else if (!number.equals(phone) || !isPhone) {
			Toast.makeText(this, "手机号码未输入或错误", Toast.LENGTH_LONG).show();
		} else if (pwd.isEmpty() || pwd2.isEmpty()) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
		} else if (!pwd.equals(pwd2)) {
			Toast.makeText(this, "密码长度不够或两次密码输入不一致", Toast.LENGTH_LONG).show();
		} else if (!verification.equals(code) || verification.isEmpty()) {
			Toast.makeText(this, "验证码输入错误", Toast.LENGTH_LONG).show();// 输入验证码错误
		} else {
			try {
				String psw = password_register_one.getText().toString().trim();
				// This local hides the pwd field. The field keeps the plain text, while this
				// Base64 form goes into the URL; it is never null here because the password is
				// non-empty.
				String pwd = encryptBASE64(psw);
				// Password and source are URL-encoded because Base64 and Chinese text contain
				// characters a raw query cannot hold. The phone goes in as typed after passing
				// isMobile.
				String url = service + "/service/regios?" + "phone=" + phone + "&password="
						+ URLEncoder.encode(pwd, "UTF-8") + "&source=" + URLEncoder.encode(source, "UTF-8");
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
						null, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// A data value of "0" means failure. Anything else, including a
								// missing value, is taken as success and closes the screen.
								if ("0".equals(response.optString("data"))) {
									Toast.makeText(RegisterActivity.this, "注册失败",
											Toast.LENGTH_LONG).show();// 添加失败
								} else {// 添加成功
									Toast.makeText(RegisterActivity.this, "注册成功",
											Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								// Errors are printed to standard output and shown with the same
								// failed-registration toast as a "0" reply.
								System.out.println("====>>" + volleyError.getMessage());
								Toast.makeText(RegisterActivity.this, "注册失败",
										Toast.LENGTH_LONG).show();// 添加失败
							}
						});
				queue.add(jsonObjectRequest);
			} catch (Exception e) {

			}
		}
	}

	/*
	 * 如果判断手机号码可以注册那就获取验证码并发送到手机上
	 */
	private void checkPhone() {
		// Unlike the reset screen, the go-ahead value here is "1". Only then does the 60-second
		// countdown start and the code get sent; any other reply says the number is already
		// registered.
		try {
			String url = service + "/service/checkphone?" + "phone=" + phone;// 验证手机号码是否存在的地址
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							String data = response.optString("data");// 返回结果
							if ("1".equals(data)) {
								TimeCount time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
								time.start();// 开始计时
								// 将获取的验证码发送到手机上
								sendCode(phone, code);
							} else {
								Toast.makeText(RegisterActivity.this,
										"手机号码已经注册过了", Toast.LENGTH_LONG)
										.show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(RegisterActivity.this, "接受失败",
									Toast.LENGTH_LONG).show();
						}
					});
			queue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取验证码按钮的倒计时
	 */
	class TimeCount extends CountDownTimer {
		// 在这里初始化一下
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		// 每次计时一次就会回调一次这个方法
		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick keeps the button unclickable and shows whole seconds left, so 42300 ms
			// left shows 42秒.
			huoqu_verification.setClickable(false);
			huoqu_verification.setText((millisUntilFinished / 1000) + "秒");
		}
		// 计时时间到了，就回调了这个方法
		@Override
		public void onFinish() {
			// When time runs out, the button is relabelled and can request a new code.
			huoqu_verification.setText("重新验证");
			huoqu_verification.setClickable(true);
		}
	}

	// Base64编码，空串或null返回null
	public static String encryptBASE64(String temp) {
		// Works the same as PasswordActivity.encryptBASE64. It also returns null when encoding
		// throws, and NO_WRAP keeps line breaks out of the result, so "ab" becomes "YWI=".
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
}
