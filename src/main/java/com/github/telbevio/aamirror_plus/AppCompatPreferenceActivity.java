/*
 * Every lifecycle hook here forwards to one AppCompatDelegate, which is created the first time
 * getDelegate() is called, and that first call comes from onCreate. The order of calls matters. In
 * onCreate, the view factory is installed and the delegate is created before super.onCreate. The
 * post-create, title, resume, stop and destroy hooks all run super first and then tell the
 * delegate.
 */
package com.github.telbevio.aamirror_plus;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity whose action bar comes from appcompat's AppCompatDelegate. The delegate is
 * given the activity's creation, content view, title and lifecycle, so that its bar shows.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{
    /**
     * Null until the first getDelegate() call and reused after that, so every forwarded call
     * reaches the same delegate.
     */
    private AppCompatDelegate m_Delegate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Installed before super.onCreate so the delegate's view factory is already in place when
        // any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    /**
     * The layout goes through the delegate rather than the PreferenceActivity's own
     * setContentView, so the delegate can place it inside its own decor, which holds the support
     * action bar.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Keeps the support action bar's title the same as the activity title each time that title
        // changes.
        getDelegate().setTitle(title);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate()
    {
        if (m_Delegate == null)
        {
            // The second argument to create is passed as null here.
            m_Delegate = AppCompatDelegate.create(this, null);
        }
        return m_Delegate;
    }
}
