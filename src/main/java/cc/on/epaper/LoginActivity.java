/*
 * Shows a login form, splits the entered "user@domain" text into two names, and posts them with
 * the password on a worker thread to the login URL. The same HTTP client then follows up to three
 * 302 redirects by hand, so cookies build up in one store. A login counts as successful only when
 * the third redirect arrives with a non-empty cookie store. Only then are the credentials saved to
 * MembershipManager and its preferences, and the server URL set from the first cookie. Tablet mode
 * and cookies are written to EpaperSettings after every attempt, and UI updates go back through
 * runOnUiThread. When started in tablet mode with error code 402, the activity opens the purchase
 * page instead.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import hk.teldato.db.PublicationStore;
import hk.teldato.model.BitmapHelper;
import hk.teldato.model.EpaperSettings;

public class LoginActivity extends Activity {
	/**
	 * Holds this activity so the anonymous listeners and the worker thread can reach it.
	 */
	LoginActivity activity;
	private String password;
	/**
	 * Set by the checkbox listener on the UI thread and read by the worker thread when it decides
	 * whether to store the password.
	 */
	boolean rememberPassword;

	String username;
	String domain;
	String mode;
	String device;
	String pubCode;
	String pubDate;
	private int errorCode;
	private boolean loginInProgress = false;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity = this;
		if(EpaperSettings.getDeviceType(this)=="phone") {
			setContentView(R.layout.loginview);
		}
		else {
			setContentView(R.layout.loginview_tablet);
		}
		
		EpaperSettings.getDefaultMode();
		pubCode = getIntent().getStringExtra("pubcode");
		pubDate = getIntent().getStringExtra("pubdate");
		// Defaults to 401 when the extra is absent; only 402 changes the flow below.
		errorCode = getIntent().getIntExtra("extra_errcode", 401);
		if(EpaperSettings.isTabletMode() && errorCode ==402) {
			findViewById(R.id.loginView_loginContainer).setVisibility(View.GONE);
			findViewById(R.id.loginView_subscribeContainer).setVisibility(View.VISIBLE);
			Handler handler = new Handler();
			// After 200 ms the browser opens and the activity finishes; the return below skips all
			// form setup, so the login widgets never get listeners.
			handler.postDelayed(new Runnable() {
				public void run() {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(EpaperSettings.buyInfoUrl));
					startActivity(browserIntent);
					finish();
				}
			}, 200);
			return;
		}
		else {
			findViewById(R.id.loginView_loginContainer).setVisibility(View.VISIBLE);
			View subscribeContainer = findViewById(R.id.loginView_subscribeContainer);
			subscribeContainer.setVisibility(View.GONE);
			hideKeyboard(subscribeContainer);
		}
		ImageView bgImage = (ImageView) findViewById(R.id.loginView_bgImage);
		int defaultLoginImageDrawable ;
		if(EpaperSettings.isPhoneLayout(this)) {
			defaultLoginImageDrawable = R.drawable.default_login_bg;
		}
		else {
			defaultLoginImageDrawable = EpaperSettings.getDefaultMode() != 0 ? R.drawable.default_login_bg_tablet : R.drawable.default_login_bg_tablet;
		}
		bgImage.setImageBitmap(BitmapHelper.loadResourceToFit(getResources(), defaultLoginImageDrawable, EpaperSettings.getScreenWidth(this),EpaperSettings.getScreenHeight(this) ));

		
		// Fixed values that are sent as the "mode" and "device" form fields of every login post.
		mode = "phone";
		device = "iphone";	
		

		final EditText usernameField = (EditText) findViewById(R.id.loginView_usernameEditText);
		usernameField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				
			}
			
		});
		MembershipManager membershipManager = MembershipManager.getInstance();
		String savedUsername =  membershipManager.memberUsername1;
		// memberUsername1 must not be null here; the text is rebuilt as name@domain so the submit
		// handler can split it back into its two parts.
		if(savedUsername.length() > 0) {
			usernameField.setText(savedUsername + "@" + membershipManager.memberUsername2);
		}
		
		final EditText passwordField = (EditText) findViewById(R.id.loginView_passwordEditText);
		CheckBox rmbCB = (CheckBox) findViewById(R.id.loginView_rmbPasswordCheckBox);
		String savedPassword =  membershipManager.memberPassword;
		// A saved password also ticks the checkbox, so it stays remembered unless the user unticks
		// it.
		if(savedPassword.length() > 0) {
			passwordField.setText(savedPassword);
			rmbCB.setChecked(true);
			rememberPassword = true;
		}
		
		
		passwordField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				
			}
			
		});
		
		if (rmbCB != null) {
			rmbCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					rememberPassword = isChecked;
				}

			});
		}

		ImageButton login = (ImageButton) findViewById(R.id.loginView_submit);

		if (login != null) {
			login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard(v);

					String loginInput = usernameField.getText().toString();
					// The input is split at the first "@": "abc@xyz" gives "abc" and "xyz", and
					// "a@b@c" gives "a" and "b@c". Input without "@" shows a toast and sends no
					// request.
					int index = loginInput.indexOf("@");
					if (index == -1) {
						Toast.makeText(activity, "用戶名稱不正確", Toast.LENGTH_SHORT).show();
						return;
					}
					username = loginInput.substring(0, index);
					domain = loginInput.substring(index + 1);
					password = passwordField.getText().toString();
					
					final LoginActivity activity = LoginActivity.this.activity;
					final String passwordFinal = password;
					final String usernameFinal = username;
					final String domainFinal = domain;
					// The dialog stays up until the worker thread posts its dismissal at the end
					// of the attempt.
					final LoadingDialog dialog = LoadingDialog.show(activity, "");

					
					(new Thread(new Runnable() {

						@Override
						public void run() {
							boolean isTaibleMode = false;
							List<Cookie> cookieList =null;
							// A single client serves the whole chain so that its cookie store
							// carries cookies from one request to the next; it is shut down in the
							// finally block.
							DefaultHttpClient httpClient = new DefaultHttpClient();							
							try {
								
								HttpPost httpostlogin = new HttpPost(
										EpaperSettings.loginUrl);
								List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
								nvps.add(new BasicNameValuePair("password",
										passwordFinal));
								nvps.add(new BasicNameValuePair("mode", activity.mode));
								nvps.add(new BasicNameValuePair("device",
										activity.device));
								nvps.add(new BasicNameValuePair("username1",
										usernameFinal));
								nvps.add(new BasicNameValuePair("username2",
										domainFinal));
								httpostlogin.setEntity(new UrlEncodedFormEntity(
										nvps));
								// Automatic redirects are turned off so each 302 comes back here
								// and its Location is followed explicitly.
								HttpClientParams.setRedirecting(httpostlogin.getParams(), false);
								HttpResponse loginResp = httpClient.execute(httpostlogin);
								// The body is discarded, but reading it fully releases the
								// connection before the client sends its next request.
								readResponse(loginResp);
								
								int status =loginResp.getStatusLine().getStatusCode();
								// The expected chain is POST, 302, GET, 302, GET, 302 with
								// cookies, then a final GET. Any other status at any step leaves
								// isTaibleMode false and ends in the failure toast.
								if(status == HttpStatus.SC_MOVED_TEMPORARILY) { //302
									String redirectUrl = loginResp.getFirstHeader("Location").getValue();
									HttpGet req = new HttpGet(redirectUrl);
									HttpClientParams.setRedirecting(req.getParams(), false);
									HttpResponse response = httpClient.execute(req);
									readResponse(response);
									status =response.getStatusLine().getStatusCode();
									if(status == HttpStatus.SC_MOVED_TEMPORARILY) {//302
										redirectUrl = response.getFirstHeader("Location").getValue();
										req = new HttpGet(redirectUrl);
										HttpClientParams.setRedirecting(req.getParams(), false);
										response = httpClient.execute(req);
										readResponse(response);
										status =response.getStatusLine().getStatusCode();
										if(status == HttpStatus.SC_MOVED_TEMPORARILY) {//302
											CookieStore store =  httpClient.getCookieStore();
											cookieList= store.getCookies();
											if(!cookieList.isEmpty()) { //has cookie
												redirectUrl = response.getFirstHeader("Location").getValue();
												req = new HttpGet(redirectUrl);
												HttpClientParams.setRedirecting(req.getParams(), false);
												response = httpClient.execute(req);

												readResponse(response);
												
												isTaibleMode = true;

												// credentials are only stored after a successful login
												MembershipManager membershipManager = MembershipManager.getInstance();
												membershipManager.memberUsername1 = usernameFinal;
												membershipManager.memberUsername2 = domainFinal;
												
												// When the password is not remembered it is saved as
												// "", which leaves the field empty and the checkbox
												// unticked on the next launch.
												if(rememberPassword) {
													membershipManager.memberPassword = passwordFinal;
												}
												else {
													membershipManager.memberPassword = "";
												}
												
												SharedPreferences.Editor editor = membershipManager.prefs.edit();
												editor.putString("onccMemberUsername1", membershipManager.memberUsername1)
														.putString("onccMemberUsername2", membershipManager.memberUsername2)
														.putString("onccMemberPassword", membershipManager.memberPassword);
												// commit writes synchronously; that is acceptable
												// here because this runs on the worker thread.
												editor.commit();
												
												if(pubCode!=null && pubDate!=null) {
													PublicationStore.getInstance(activity);
												}
											}
										}
									}
								}
								
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								throw new RuntimeException(e);
							} finally {
								httpClient.getConnectionManager().shutdown();
							}
				            // This runs after every attempt. On failure it records tablet mode
				            // off, and cookieList is null unless a third 302 came back with no
				            // cookies.
				            EpaperSettings.setTabletMode(isTaibleMode);
							EpaperSettings.setCookies(cookieList);
							
							if(isTaibleMode) {
								final String message = "已登入為: " + username +"@"+domain; 
								// The list is non-empty here because isTaibleMode is set only
								// after the isEmpty check.
								DataSourceBinder.setServerUrl("http://" +cookieList.get(0).getDomain(),true);
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(activity, message,Toast.LENGTH_SHORT).show();
										activity.finish();
									}
								});
							}
							else {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(activity, "登入失敗",Toast.LENGTH_SHORT).show();
									}
								});
								
							}
							
							// The dismissal is posted after the toast runnable, so it runs after
							// it on the UI thread whatever the outcome.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									dialog.dismiss();
								}
							});
							
						}
						
					})).start();
				}

			});
		}

		ImageButton forgot = (ImageButton) findViewById(R.id.loginView_forget);
		if (forgot != null) {
			forgot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Opens the password-reset page in an external browser; the login screen stays
					// open.
					i.setData(Uri.parse("https://member.example/mem/forgetpassword.html"));
					activity.startActivity(i);

				}

			});
		}

	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		
	}
	
	/**
	 * Decodes the stream as UTF-8 line by line and ends each line with "\n", so "a\r\nb" becomes
	 * "a\nb\n". Read errors are printed and the text read so far is returned.
	 */
	private static String readStream(InputStream is) {
		BufferedReader rd = null;
		try {
			rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuilder  sb = new StringBuilder();
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line+"\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	// Reads the whole response body as text.
	private static String readResponse(HttpResponse response) throws IOException {
		// BufferedHttpEntity reads a non-repeatable entity fully into memory, which consumes the
		// connection's content before the stream is closed.
		InputStream is = new BufferedHttpEntity(
				response.getEntity()).getContent();
		String str  = readStream(is);
		is.close();
		return str;
	}
}
