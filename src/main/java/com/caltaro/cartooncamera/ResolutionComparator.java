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
			// Equal areas compare as equal, so the sort keeps their order.
			int area1=activity.parseArea(lhs.toString());
			int area2=activity.parseArea(rhs.toString());
			return (area1 < area2 ? -1 : (area1 == area2 ? 0 : 1));
		}
}
