/*
 * Base dialog fragment that shows the usable In App Content of one category and type, capped at a
 * count. Subclasses supply the layout through createContentView and populateView. setupFragment
 * stores the category, type and count both in fields and in the arguments Bundle, and onCreateView
 * reads them back so a recreated fragment keeps them. When SMManager.loadCacheAsynchronously is
 * set, content starts empty and is filled later through InAppContentManager callbacks; otherwise
 * it is filtered from the cache up front and saved with the instance state. trackContentOpened
 * sends the open event and marks content as seen.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Base fragment showing the In App Content of a category
 *
 */
abstract class SMInAppContentFragment extends DialogFragment
{
	/**
	 * True when the fragment is shown as a dialog through show; onCreateView then adds a close
	 * button.
	 */
	public boolean fullScreen = false;
	public ArrayList<SMInAppContent> content = null;
	public String contentCategory = null;
	/**
	 * The requested maximum number of items. getContentCount reports how many were actually
	 * loaded.
	 */
	public int contentCount = 1;
	public SMContentType contentType = null;

	public SMInAppContentFragment()
	{
	}

	@Override
	public void show(final FragmentManager manager, final String tag)
	{
		fullScreen = true;

		// The full-screen, frameless style is set before the dialog is created.
		this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);

		// In async mode the dialog is shown from the callback only after content arrives, so the
		// synchronous check below is skipped.
		if (SMManager.loadCacheAsynchronously)
		{
			InAppContentManager inAppContentManager = new InAppContentManager();
			inAppContentManager.getUsableContent(this.getContext(), contentCategory, contentType, contentCount, result -> onContentLoadedForShow(this, manager, tag, this, result));
			return;
		}

		if (hasContent())
		{
			super.show(manager, tag);
		}
		else
		{
			SMLog.d("SM_SDK", "No content for the category \"" + contentCategory + "\"");
		}
	}

	@Override
	public int show(final FragmentTransaction transaction, final String tag)
	{
		if (SMManager.loadCacheAsynchronously)
		{
			// This variant filters the cache right here, even in async mode, because it must
			// return the transaction result at once.
			CacheManager cacheManager = SMManager.getInstance().getCacheManager();
			content = InAppContentManager.filterUsableContent(cacheManager.inAppContentCache.containsKey(contentCategory)
					? cacheManager.inAppContentCache.get(contentCategory) : new ArrayList<>(), contentType, contentCount);
		}

		if (hasContent())
		{
			fullScreen = true;
			this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SMFullScreenDialog);
			return super.show(transaction, tag);
		}
		else
		{
			SMLog.d("SM_SDK", "No content for the category \"" + contentCategory + "\"");
			// -1 signals that nothing was committed.
			return -1;
		}
	}

	private void applyLoadedContentForShow(FragmentManager manager, String tag, SMInAppContentFragment currentFragment, Object loadedContent) {
		content = (ArrayList<SMInAppContent>)loadedContent;
		if (hasContent())
		{
			super.show(manager, tag);
		}
		else
		{
			SMLog.d("SM_SDK", "No content for the category \"" + currentFragment.contentCategory + "\"");
		}
	}

	private void applyRefreshedContent(Object loadedContent) {
		ArrayList<SMInAppContent> newContent = (ArrayList<SMInAppContent>)loadedContent;
		// A null result keeps the current content.
		if (newContent == null)
		{
			return;
		}

		// An equal list, compared item by item by id, causes no redraw.
		if (newContent.equals(content))
		{
			return;
		}

		content = newContent;
		// The view is refilled only while the fragment is visible and has content; otherwise the
		// new list is just stored.
		if (isVisible() && hasContent())
		{
			View view = getView();
			if (view != null)
			{
				populateView(view);
			}
		}
	}

	private void applyViewContent(View view, Object loadedContent) {
		content = (ArrayList<SMInAppContent>)loadedContent;
		populateView(view);
	}

	public abstract void populateView(View view);

	public abstract View createContentView(LayoutInflater inflater, ViewGroup container);

	/**
	 * Stores the arguments in the fragment and loads the matching content
	 */
	public static void setupFragment(SMInAppContentFragment fragment, SMContentType type, String category, int count)
	{
		Bundle args = new Bundle();
		// Arguments survive fragment recreation, unlike the fields set below.
		args.putInt("ContentType", type.getValue());
		args.putString("ContentCategory", category);
		args.putInt("ContentCount", count);
		fragment.setArguments(args);

		fragment.contentCount = count;
		fragment.contentCategory = category;
		fragment.contentType = type;

		// Async mode leaves an empty list for onViewCreated to fill. A category missing from the
		// cache also yields an empty list.
		if (SMManager.loadCacheAsynchronously)
		{
			fragment.content = new ArrayList<>();
		}
		else
		{
			CacheManager cacheManager = SMManager.getInstance().getCacheManager();
			fragment.content = InAppContentManager.filterUsableContent(cacheManager.inAppContentCache.containsKey(category)
					? cacheManager.inAppContentCache.get(category) : new ArrayList<>(), type, count);
		}
	}

	public final void trackContentOpened(SMInAppContent selectedContent)
	{
		// Only unseen content sends an open event. The content is then marked seen and the cache
		// is saved, so the mark persists beyond this session.
		if (!selectedContent.hasBeenSeen())
		{
			SMEventPushOpened pushOpenedEvent = new SMEventPushOpened(selectedContent.getId(), selectedContent.properties, selectedContent.getDisplayMode());
			WebServiceManager webServiceManager = new WebServiceManager();
			webServiceManager.sendEvent(getContext(), pushOpenedEvent);

			Context context = getContext();
			if (!selectedContent.seen)
			{
				selectedContent.seen = true;
				selectedContent.seenInCurrentSession = true;
				SMManager.getInstance().getCacheManager().saveInAppContentCache(context);
			}
		}
	}

	public String getContentCategory()
	{
		return contentCategory;
	}

	public int getContentCount()
	{
		if (content == null)
		{
			return 0;
		}

		return content.size();
	}

	public SMContentType getContentType()
	{
		return contentType;
	}

	public boolean hasContent()
	{
		return content != null && content.size() > 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;

		Bundle args = this.getArguments();

		// Arguments from setupFragment override the fields, which a recreated fragment would
		// otherwise lack.
		if (args != null)
		{
			SMContentType type = SMContentType.fromInteger(args.getInt("ContentType"));
			String category = args.getString("ContentCategory");
			int count = args.getInt("ContentCount");

			contentType = type;
			contentCount = count;
			contentCategory = category;
		}

		if (savedInstanceState != null)
		{
			fullScreen = savedInstanceState.getBoolean("IsFullScreen");

			// Saved content is restored only in synchronous mode, matching onSaveInstanceState;
			// async mode reloads it in onViewCreated.
			if (!SMManager.loadCacheAsynchronously)
			{
				content = (ArrayList<SMInAppContent>) savedInstanceState.getSerializable("Content");
			}
			else
			{
				content = new ArrayList<>();
			}
		}

		// Without a type, the fragment returns no view.
		if (contentType != null)
		{
			try
			{
				rootView = createContentView(inflater, container);

				// The close button appears only in the dialog form, where it dismisses the
				// fragment.
				if (fullScreen)
				{
					ImageButton closeButton = rootView.findViewById(R.id.sm_close_button);
					closeButton.setVisibility(View.VISIBLE);
					closeButton.setOnClickListener(v -> dismiss());
				}
			}
			catch (Exception e)
			{
				SMLog.e("SM_SDK", "An error occurred while creating the layout of the In App Content fragment", e);
			}
		}
		else
		{
			SMLog.d("SM_SDK", "No content for the category \"" + contentCategory + "\"");
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("IsFullScreen", fullScreen);
		if (!SMManager.loadCacheAsynchronously)
		{
			outState.putSerializable("Content", content);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The async load runs only while content is still empty, and its result is applied
		// straight to this view.
		if (!hasContent() && SMManager.loadCacheAsynchronously)
		{
			InAppContentManager inAppContentManager = new InAppContentManager();
			inAppContentManager.getUsableContent(this.getContext(), contentCategory, contentType, contentCount, result -> onViewContentLoaded(this, view, result));
		}
	}

	/**
	 * Reloads the content in the background; applyRefreshedContent then decides whether the view
	 * needs redrawing.
	 */
	public void refresh()
	{
		try
		{
			InAppContentManager inAppContentManager = new InAppContentManager();
			inAppContentManager.getUsableContent(this.getContext(), contentCategory, contentType, contentCount, result -> onContentRefreshed(this, result));
		}
		catch (Exception e)
		{
			SMLog.e("SM_SDK", "An error occurred while refreshing the In App Content", e);
		}
	}

	/**
	 * These static helpers route a callback result back to the fragment it belongs to.
	 */
	static void onViewContentLoaded(SMInAppContentFragment currentFragment, View view, Object loadedContent) {
		currentFragment.applyViewContent(view, loadedContent);
	}

	static void onContentLoadedForShow(SMInAppContentFragment currentFragment, FragmentManager manager, String tag, SMInAppContentFragment callbackFragment, Object loadedContent) {
		currentFragment.applyLoadedContentForShow(manager, tag, callbackFragment, loadedContent);
	}

	static void onContentRefreshed(SMInAppContentFragment currentFragment, Object loadedContent) {
		currentFragment.applyRefreshedContent(loadedContent);
	}
}
