/*
 * Supplies three pages to a view pager: preview, sequence list and statistics. The titles in
 * CONTENT are read from string resources once, through Secuencias.getContext(), when the class is
 * loaded. The length of CONTENT sets the page count.
 */
package com.solvefen.sequencemanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solvefen.R;

class TestFragmentAdapter extends FragmentStatePagerAdapter {
	static String preview = Secuencias.getContext().getString(R.string.preview);
	static String listasecuencias = Secuencias.getContext().getString(R.string.sequences_list);
	static String info = Secuencias.getContext().getString(R.string.info);
    protected static final String[] CONTENT = new String[] {preview, listasecuencias, info};
    
    

    public TestFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
       Fragment fragment = null;

       // Each call builds a new fragment, and positions outside 0 to 2 return null. Calling
       // Stats.newInstance also replaces the static instance that Stats.recargarLoader uses.
       switch(position)
       {
          case 0:
             fragment = Preview.newInstance();
             break;
          case 1:
             fragment = Guion.newInstance();
             break;
          case 2:
             fragment = Stats.newInstance();
             break;
       }

       return fragment;
    }

    @Override
    public int getCount() {
       return CONTENT.length;
    }
}
