/*
 * Host screen that initializes the platform in onCreate, registers the reward and offer-wall
 * listeners, and builds a vertical layout with an OfferBanner and three buttons. Each button calls
 * one platform entry point. The response callbacks store their results in public fields, which
 * stay null until an answer arrives so a driver can poll them. onDestroy tears the platform down
 * before the activity's own destroy.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.OfferBanner;
import com.nd.dianjin.listener.AppActivatedListener;
import com.nd.dianjin.listener.OfferWallStateListener;
import com.nd.dianjin.utility.BannerColorConfig;
import com.nd.dianjin.webservice.WebServiceListener;

import adserver.StubAdServer;

/** The example host app's one screen: a banner and buttons for the offer wall, balance and consume. */
public class HostActivity extends Activity {
	public Button wallButton, balanceButton, consumeButton;
	public OfferBanner banner;
	/**
	 * Boxed types, so null means no answer yet; a caller sets the field back to null before asking
	 * again.
	 */
	public Float balance;
	public Integer consumeId;
	public Integer rewardCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any listener is set or the banner is built.
		DianJinPlatform.initialize(this, StubAdServer.SECRET_ID, StubAdServer.APP_KEY);
		DianJinPlatform.setAppActivatedListener(new AppActivatedListener() {
			public void onAppActivatedResponse(int code, float money) {
				rewardCode = code;
				System.out.println("reward heard: code " + code + ", money " + money);
			}
		});
		DianJinPlatform.setOfferWallStateListener(new OfferWallStateListener() {
			public void onOfferWallState(int code) {
				System.out.println("offer wall state: " + code);
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		banner = new OfferBanner(this, 5000, OfferBanner.AnimationType.ANIMATION_PUSHLEFT,
				new BannerColorConfig(), DianJinPlatform.REQUEST_SOFTWARE);
		layout.addView(banner);
		wallButton = addButton(layout, "积分墙", new View.OnClickListener() {
			public void onClick(View v) {
				DianJinPlatform.showOfferWall(HostActivity.this, DianJinPlatform.Oriention.PORTRAIT,
						DianJinPlatform.OfferWallStyle.ORANGE);
			}
		});
		balanceButton = addButton(layout, "余额", new View.OnClickListener() {
			public void onClick(View v) {
				DianJinPlatform.getBalance(HostActivity.this, new WebServiceListener<Float>() {
					public void onResponse(int code, Float response) {
						balance = response;
						System.out.println("balance: code " + code + ", " + response);
					}
				});
			}
		});
		consumeButton = addButton(layout, "消费 5", new View.OnClickListener() {
			public void onClick(View v) {
				// Asks to spend 5 of the balance; the listener receives a consume id, which is
				// kept for polling.
				DianJinPlatform.consume(HostActivity.this, 5, new WebServiceListener<Integer>() {
					public void onResponse(int code, Integer response) {
						consumeId = response;
						System.out.println("consume: code " + code + ", consume id " + response);
					}
				});
			}
		});
		setContentView(layout);
	}

	/**
	 * Buttons are appended in call order, so they sit under the banner as wall, balance, consume.
	 */
	private Button addButton(LinearLayout layout, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		layout.addView(button);
		return button;
	}

	@Override
	protected void onDestroy() {
		// Platform teardown runs first, while the activity has not yet gone through its own
		// onDestroy.
		DianJinPlatform.destroy();
		super.onDestroy();
	}
}
