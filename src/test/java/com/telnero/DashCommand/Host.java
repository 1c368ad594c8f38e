package com.telnero.DashCommand;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ExecutorService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the host does: MainActivity first, then screens started from it by intent.
 */
final class Host
{
	private Host()
	{
	}

	static MainActivity startApp()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Starts the screen from the current activity, as the app's menus do, and brings it up.
	 */
	static <T extends Activity> T open(Class<T> screen, android.os.Bundle extras)
	{
		Intent intent = new Intent(MainActivity.currentActivity, screen);
		if (extras != null)
			intent.putExtras(extras);
		MainActivity.currentActivity.startActivity(intent);
		return Robolectric.buildActivity(screen, shadowOf(MainActivity.currentActivity).getNextStartedActivity()).setup().get();
	}

	/**
	 * Brings up the screen that the given activity started last.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> screen)
	{
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("expected " + screen.getSimpleName() + " to be started, got " + started);
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/**
	 * Waits for the engine's render thread, the account client and any other given worker, and
	 * runs what they handed to the UI thread, until all is quiet.
	 */
	static void settle(ExecutorService... others)
	{
		for (int round = 0; round < 4; round++)
		{
			drain(MainActivity.RenderThread.queue);
			drain(AccountCallAPI.network);
			for (ExecutorService other : others)
				drain(other);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void drain(ExecutorService executor)
	{
		try
		{
			executor.submit(() -> { }).get();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits for a screen's own worker thread to start an activity, and returns its intent.
	 */
	static Intent awaitStarted(Activity from) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(from).getNextStartedActivity();
			if (started != null)
				return started;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity was started");
	}

	/**
	 * The first view of the given class in the tree, depth first.
	 */
	static <T extends android.view.View> T find(android.view.View root, Class<T> type)
	{
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				T found = find(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void type(Activity screen, int id, String text)
	{
		((android.widget.EditText) screen.findViewById(id)).setText(text);
	}

	static void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		settle();
	}

	static String text(Activity screen, int id)
	{
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The list with the given id, its rows made as the screen shows them.
	 */
	static android.widget.ListView rows(Activity screen, int id)
	{
		android.widget.ListView list = screen.findViewById(id);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * The message of the dialog shown last, once the UI has run what was handed to it.
	 */
	static String alertMessage()
	{
		settle();
		return message(ShadowDialog.getLatestDialog());
	}

	static AlertDialog latestAlert()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(android.app.Dialog dialog)
	{
		return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
