package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This fragment contains html.
 *
 */
public class SMInAppContentHtmlFragment extends SMInAppContentFragment
{
	/**
	 * Create a new instance of the fragment
	 *
	 * @param category
	 * 		The non-null name of the category
	 * @return the fragment to display or null
	 */
	public static SMInAppContentHtmlFragment newInstance(String category)
	{
		return newInstance(category, -1);
	}

	/**
	 * Create a new instance of the fragment
	 *
	 * @param category
	 * 		The non-null name of the category
	 * @param count
	 * 		The maximum number of messages to show (-1 = all)
	 * @return the fragment to display or null
	 */
	public static SMInAppContentHtmlFragment newInstance(String category, int count)
	{
		SMInAppContentHtmlFragment fragment = null;
		try
		{
			if (category == null)
			{
				SMLog.d("SM_SDK", "Argument \'category\' cannot be null");
				return null;
			}

			// Valid counts are -1, meaning all, or any positive number; 0 and values below -1 are
			// rejected.
			if (count < -1 || count == 0)
			{
				SMLog.d("SM_SDK", "Argument \'count\' is invalid");
				return null;
			}

			fragment = new SMInAppContentHtmlFragment();

			SMInAppContentFragment.setupFragment(fragment, SMContentType.Html, category, count);

			return fragment;
		}
		catch (Exception e)
		{
			SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
			// If setup fails, the returned fragment may be created but not set up, or null.
			return fragment;
		}
	}

	@Override
	public final void populateView(View currentView)
	{
		RecyclerView recyclerView = currentView.findViewById(R.id.sm_inappcontent_recycler_view);
		recyclerView.setAdapter(new IACHtmlLayoutAdapter(getId(), content));
	}
	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		View rootView = inflater.inflate(R.layout.fragment_sm_inappcontent_recycler_view, container, false);

		RecyclerView recyclerView = rootView.findViewById(R.id.sm_inappcontent_recycler_view);

		LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this.getActivity());
		IACHtmlLayoutAdapter adapter = new IACHtmlLayoutAdapter(getId(), content);

		recyclerView.setLayoutManager(recyclerLayoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);

		return rootView;
	}
}
