package com.caltaro.cartooncamera;

import java.util.Comparator;

class ResolutionComparator implements Comparator<CharSequence> {

	final MainActivity activity;
	
	ResolutionComparator(MainActivity activity)
	{
		this.activity=activity;
	}
	
		@Override
		public int compare(CharSequence lhs, CharSequence rhs) {
			String s1=lhs.toString();
			String s2=rhs.toString();
			// Never returns 0, so equal areas compare by call order; only the ascending area order
			// is relied on.
			return (activity.parseArea(s1) < activity.parseArea(s2) ? -1 : 1);
		}
}
