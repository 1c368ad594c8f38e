/*
 * The start of the app on this machine, with Robolectric as the Android host. It starts the
 * account and Innova server stand-ins, points the engine's settings at them, starts MainActivity
 * as the launcher would and, with -Dscreen=<Activity>, opens that screen from it as the engine's
 * menu would. It prints the screen (title, visible texts, buttons and list rows, and any dialog)
 * and saves a picture of it to target/screen.png.
 *
 *   mvn -q test -Dtest=Launch -Dscreen=ConsoleActivity
 */
package com.telnero.DashCommand.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnero.DashCommand.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		AccountServer accountServer = new AccountServer();
		InnovaServer innovaServer = new InnovaServer();
		try
		{
			MainActivity.SetSettingCurrentValue("account_server_url", accountServer.url());
			MainActivity.SetSettingCurrentValue("innova_server_url", innovaServer.url());

			Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
			String screen = System.getProperty("screen", "");
			if (!screen.equals(""))
			{
				Class<? extends Activity> screenClass = Class.forName(screen.contains(".") ? screen
					: "com.telnero.DashCommand." + screen).asSubclass(Activity.class);
				shown.startActivity(new Intent(shown, screenClass));
				Intent started = shadowOf(shown).getNextStartedActivity();
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, started).create();
				// Android ends a screen that finishes in onCreate without starting or resuming it.
				if (!controller.get().isFinishing())
					controller.start().postCreate(null).resume().visible();
				shown = controller.get();
			}
			settle();

			System.out.println("== " + shown.getTitle() + " (" + shown.getClass().getSimpleName() + ")");
			View root = shown.getWindow().getDecorView();
			print(root);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
			{
				System.out.println("-- dialog");
				print(dialog.getWindow().getDecorView());
			}

			Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/screen.png"))
			{
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(picture saved to target/screen.png)");
		}
		finally
		{
			accountServer.stop();
			innovaServer.stop();
		}
	}

	/**
	 * Lets the background threads (render thread, server requests) answer and the UI run their
	 * answers.
	 */
	private static void settle() throws InterruptedException
	{
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0)
				System.out.println((view instanceof android.widget.Button ? "[" + text + "]" : text.toString()));
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
