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
			// Equal areas compare as equal, so the sort keeps their order.
			int area1=activity.parseArea(s1);
			int area2=activity.parseArea(s2);
			return (area1 < area2 ? -1 : (area1 == area2 ? 0 : 1));
		}
}
