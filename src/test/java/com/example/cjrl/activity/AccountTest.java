/*
 * Runs RegisterActivity and PasswordActivity under Robolectric against one ServiceStub HTTP
 * server, which is started for the whole class and whose address is put in the cjrl.service
 * property. The type, askCode and submit helpers fill each form through an id array that has the
 * same slot order for both forms. await polls the stub's maps or the latest toast while draining
 * the main looper. The users and codes maps are shared by every test, so each test uses its own
 * phone numbers.
 */
package com.example.cjrl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.example.cjrl.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ServiceStub;

// 注册和找回密码，经由服务替身
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Slot order is number, get-code button, code, password, confirm password, submit; the helpers
	 * index by slot, so a reordered array breaks every test.
	 */
	private static final int[] REGISTER = { R.id.register_number, R.id.huoqu_yanzhengma, R.id.code,
			R.id.register_password_1, R.id.register_password_2, R.id.reg };
	private static final int[] PASSWORD = { R.id.pwd_number, R.id.pwd_huoqu, R.id.pwd_code, R.id.pwd_newpwd,
			R.id.pwd, R.id.pwd_present };
	/**
	 * Static and shared: entries left in users and codes by one test stay visible to the tests
	 * after it.
	 */
	private static ServiceStub stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 makes the OS choose a free port; address() reports the port actually bound.
		stub = new ServiceStub(0);
		// Set in @BeforeClass so the property is in place before any test builds an activity.
		System.setProperty("cjrl.service", stub.address());
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Test
	public void registersNewPhone() throws Exception {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		askCode(activity, REGISTER, "13800000001");
		// Advances the main looper by one second, so a countdown from 60 reads 59秒.
		idleFor(1);
		assertEquals("59秒", ((Button) activity.findViewById(R.id.huoqu_yanzhengma)).getText().toString());
		// The code is whatever the app sent with its code request, as recorded in stub.codes.
		submit(activity, REGISTER, stub.codes.get("13800000001"), "abc123", "abc123");
		await(activity::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// users holds the password exactly as the activity sent it, so this checks the encoded
		// form rather than the typed text.
		assertEquals("YWJjMTIz", stub.users.get("13800000001"));
	}

	@Test
	public void resetsPassword() throws Exception {
		// The number is registered first, because the password form only sends a code to
		// registered numbers.
		stub.users.put("13900000002", "b2xk");
		PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		askCode(activity, PASSWORD, "13900000002");
		submit(activity, PASSWORD, stub.codes.get("13900000002"), "new456", "new456");
		await(activity::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("bmV3NDU2", stub.users.get("13900000002"));
	}

	// 发请求前的检查：号码错误、密码为空、两次密码不同、验证码错误
	@Test
	public void formsCheckInputBeforeAnyRequest() {
		assertChecks(Robolectric.buildActivity(RegisterActivity.class).setup().get(), REGISTER, "手机号错误");
		// The two forms use different toast texts for a wrong number on the get-code click, but
		// the same text on submit.
		assertChecks(Robolectric.buildActivity(PasswordActivity.class).setup().get(), PASSWORD, "手机号码错误");
		// None of the rejected submits created an account for the valid number.
		assertFalse(stub.users.containsKey("13700000003"));
	}

	/**
	 * Walks one form through its checks in order: number, empty password, mismatched passwords,
	 * wrong code; each toast shows which check stopped the submit.
	 */
	private static void assertChecks(Activity activity, int[] ids, String wrongNumber) {
		// The second digit is 2, which isMobile rejects.
		type(activity, ids[0], "12800000003");
		activity.findViewById(ids[1]).performClick();
		assertEquals(wrongNumber, ShadowToast.getTextOfLatestToast());
		// With no accepted number, submit reports the number before it looks at any other field.
		submit(activity, ids, "", "", "");
		assertEquals("手机号码未输入或错误", ShadowToast.getTextOfLatestToast());
		type(activity, ids[0], "13700000003");
		// The code request is not awaited, because the checks below stop the submit before any
		// code is compared.
		activity.findViewById(ids[1]).performClick();
		submit(activity, ids, "", "abc", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		submit(activity, ids, "", "abc", "abd");
		assertEquals("密码长度不够或两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		submit(activity, ids, "1234", "abc", "abc");
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		// No rejected submit closed the page.
		assertFalse(activity.isFinishing());
	}

	// 注册只给没注册的号码发验证码，找回密码只给注册过的
	@Test
	public void codeOnlyForTheRightPhones() throws Exception {
		stub.users.put("13600000004", "YWJj");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_number, "13600000004");
		register.findViewById(R.id.huoqu_yanzhengma).performClick();
		await(() -> "手机号码已经注册过了".equals(ShadowToast.getTextOfLatestToast()));
		PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		type(password, R.id.pwd_number, "13600000005");
		password.findViewById(R.id.pwd_huoqu).performClick();
		await(() -> "手机号码没有注册".equals(ShadowToast.getTextOfLatestToast()));
		// Neither refused number got a code recorded, so the app stopped after the number check
		// and never asked for a code.
		assertFalse(stub.codes.containsKey("13600000004"));
		assertFalse(stub.codes.containsKey("13600000005"));
	}

	// 验证码只对要它的号码有效：拿到验证码后换了号码，不发请求
	@Test
	public void codeOnlyForItsOwnPhone() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		askCode(register, REGISTER, "13300000008");
		// Retyping the number after the code arrives makes the correct code for the old number
		// count as no number at all.
		type(register, R.id.register_number, "13300000009");
		submit(register, REGISTER, stub.codes.get("13300000008"), "abc", "abc");
		assertEquals("手机号码未输入或错误", ShadowToast.getTextOfLatestToast());
		stub.users.put("13300000010", "YWJj");
		stub.users.put("13300000011", "YWJj");
		PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		askCode(password, PASSWORD, "13300000010");
		type(password, R.id.pwd_number, "13300000011");
		submit(password, PASSWORD, stub.codes.get("13300000010"), "new", "new");
		Thread.sleep(200);// 请求若发出，在Volley的线程里就到了服务替身
		assertFalse(stub.users.containsKey("13300000009"));
		// 11 keeps its original password, so the code for 10 did not change another number's
		// password.
		assertEquals("YWJj", stub.users.get("13300000011"));
	}

	// 拿到验证码后号码被别人注册了：服务回答失败，注册页不关
	@Test
	public void registerFailsWhenServiceSaysSo() throws Exception {
		RegisterActivity first = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		RegisterActivity second = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		askCode(first, REGISTER, "13200000012");
		// Removing the first code is needed: askCode waits for codes to contain the phone, so it
		// would otherwise return at once, before the second code exists.
		String code = stub.codes.remove("13200000012");
		askCode(second, REGISTER, "13200000012");
		submit(first, REGISTER, code, "abc", "abc");
		await(first::isFinishing);
		// The second code is valid, but the number now has an account, so the service refuses the
		// registration.
		submit(second, REGISTER, stub.codes.get("13200000012"), "xyz", "xyz");
		await(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());
		assertEquals("YWJj", stub.users.get("13200000012"));
	}

	@Test
	public void countdownEndsWithRetry() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		askCode(register, REGISTER, "13500000006");
		PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		stub.users.put("13500000007", "YWJj");
		askCode(password, PASSWORD, "13500000007");
		// Sixty seconds of looper time lets both 60-second countdowns run out.
		idleFor(60);
		for (Button button : new Button[] { register.findViewById(R.id.huoqu_yanzhengma),
				password.findViewById(R.id.pwd_huoqu) }) {
			assertEquals("重新验证", button.getText().toString());
			assertTrue(button.isClickable());
		}
	}

	@Test
	public void encryptBASE64() {
		assertEquals("YWJj", RegisterActivity.encryptBASE64("abc"));
		assertEquals("YWJj", PasswordActivity.encryptBASE64("abc"));
		// An empty password gives null, not an empty string.
		assertNull(RegisterActivity.encryptBASE64(""));
		assertNull(PasswordActivity.encryptBASE64(""));
	}

	/**
	 * Returns once the server has a code for the phone; if an earlier code for that phone is still
	 * in the map, it returns at once.
	 */
	private static void askCode(Activity activity, int[] ids, String phone) throws Exception {
		type(activity, ids[0], phone);
		activity.findViewById(ids[1]).performClick();
		await(() -> stub.codes.containsKey(phone));
	}

	/**
	 * Empty strings clear fields that an earlier submit filled, so each call sets all three text
	 * slots.
	 */
	private static void submit(Activity activity, int[] ids, String code, String pwd, String pwd2) {
		type(activity, ids[2], code);
		type(activity, ids[3], pwd);
		type(activity, ids[4], pwd2);
		activity.findViewById(ids[5]).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Moves the main looper clock forward and runs the delayed posts that fall due, such as
	 * countdown ticks.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// Volley在自己的线程里等回答，再交给主线程：等服务替身回答，再让主线程处理
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 25 ms, about five seconds in all, before giving up.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a timeout fails here instead of passing silently.
		assertTrue(done.getAsBoolean());
	}
}
