package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewConfiguration;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoundationUtilTest {

	@Test
	public void opaqueLinksBecomeHierarchical() {
		final Uri tel = ParsingUtil.convertToRFC2396(Uri.parse("tel:+420123@pbx.example.com"));
		assertEquals("+420123", tel.getUserInfo());
		assertEquals("pbx.example.com", tel.getHost());

		final Uri csc = ParsingUtil.convertToRFC2396(Uri.parse("csc:alice:secret@cloud#x"));
		assertEquals("csc://alice:secret@cloud#x", csc.toString());

		final Uri web = Uri.parse("https://example.com/a");
		assertSame(web, ParsingUtil.convertToRFC2396(web));
	}

	@Test
	public void gestureDetectorTellsTapsFromDoubleTapsAndLongPresses() {
		final View view = new View(RuntimeEnvironment.getApplication());
		final List<String> got = new ArrayList<>();
		new GestureDetector("test", new GestureDetector.GestureListener() {
			@Override
			public void onClick(View v) {
				got.add("click");
			}

			@Override
			public void onDoubleClick(View v) {
				got.add("double");
			}

			@Override
			public boolean onLongClick(View v) {
				got.add("long");
				return true;
			}
		}).setToView(view);

		view.performClick();
		assertEquals(List.of(), got);
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout(), TimeUnit.MILLISECONDS);
		view.performClick();
		view.performClick();
		view.performLongClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(List.of("click", "double", "long"), got);
	}

	@Test
	public void shareFileOffersTheFileWithItsDetailsAndTheAppsOwnChoicesFirst() {
		final android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		final Uri log = Uri.parse("content://logs/sip.log");
		final Intent report = new Intent("report");

		Util.shareFile(activity, new Util.ShareFileRequest.Builder()
				.setUri(log)
				.setTitle("Share log")
				.setMimeType("text/plain")
				.setSubject("SIP log")
				.setEmails(List.of("support@example.com"))
				.setIntents(List.of(report))
				.setExtra("body")
				.build());

		final Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share log", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(report, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals(log, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("SIP log", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("body", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void internalLiveDataTellsObserversOfChangesInPlace() {
		final InternalLiveData<List<String>> data = new InternalLiveData<>(new ArrayList<>());
		final List<Integer> sizes = new ArrayList<>();
		data.observeForever(list -> sizes.add(list.size()));

		data.updateValue(list -> list.add("a"));
		data.notifyObservers();

		assertEquals(List.of(0, 1, 1), sizes);
	}
}
