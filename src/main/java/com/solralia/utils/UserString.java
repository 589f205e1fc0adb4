/*
 * Builds a shortened display form of a string. It splits the string into front, middle and end
 * tokens at separator characters, then trims the largest part until the text fits maxSize, and
 * adds a continuation string where text was cut. reset sets no limits, no separators and "..." as
 * the continuation string. Only the one-argument constructor calls it, so after the no-argument
 * constructor separators and contStrg are null until they are set.
 */
package com.solralia.utils;

import java.util.LinkedList;
import java.util.List;

public final class UserString {
	
	/**
	 * Marks a limit as unset; for a token count it lets the loop take tokens from that side
	 * without bound.
	 */
	public static final int UNDEF = -1;
	
	private String pStrg;
	private String contStrg;
	private int maxSize;
	private String separators;
	private int maxNumFrontTokens;
	private int maxNumEndTokens;
	
	public UserString() {
		
	}
	
	public UserString(String pStrgIn) {
		pStrg = pStrgIn;
		reset();
	}
	
	public void setPStrg(String pStrgIn) {
		pStrg = pStrgIn;
	}
	
	public String getPStrg() {
		return pStrg;
	}
	
	public void setContStrg(String val) {
		contStrg = val;
	}
	
	public String getContStrg() {
		return contStrg;
	}
	
	public void setMaxSize(int val) {
		maxSize = val;
	}
	
	public int getMaxSize() {
		return maxSize;
	}
	
	public void setSeparators(String val) {
		separators = val;
	}
	
	public String getSeparators() {
		return separators;
	}
	
	public void setMaxNumFrontTokens(int val) {
		maxNumFrontTokens = val;
	}
	
	public int getMaxNumFrontTokens() {
		return maxNumFrontTokens;
	}
	
	public void setMaxNumEndTokens(int val) {
		maxNumEndTokens = val;
	}
	
	public int getMaxNumEndTokens() {
		return maxNumEndTokens;
	}
	
	public void reset() {
		maxSize = UserString.UNDEF;
		maxNumFrontTokens = UserString.UNDEF;
		maxNumEndTokens = UserString.UNDEF;
		separators = "";
		contStrg = "...";
	}
	
	@Override
	public String toString() {
		
		LinkedList<String> frontStrgs = new LinkedList<String>();
		LinkedList<String> middleStrgs = new LinkedList<String>();
		LinkedList<String> endStrgs = new LinkedList<String>();
		
		// With no separators the whole string is kept as one part, and with the default UNDEF
		// limits it goes into the middle part.
		if(separators.length() < 1) {
			if(maxNumFrontTokens == 0 && maxNumEndTokens == UserString.UNDEF) {
				frontStrgs.add(pStrg);
			}
			else if(maxNumFrontTokens == 0 && maxNumEndTokens == UserString.UNDEF) {
				endStrgs.add(pStrg);
			}
			else {
				middleStrgs.add(pStrg);
			}
		}
		else if(maxNumFrontTokens < 1 && maxNumEndTokens < 1) {
			middleStrgs.add(pStrg);
		}
		else {
			int indx;
			
			boolean found = false; 
			String pStrgTmp = pStrg;
			// Alternately split off tokens from the front and the end of the string
			while(!pStrgTmp.equals("") && (maxNumFrontTokens == UserString.UNDEF || maxNumEndTokens == UserString.UNDEF || frontStrgs.size() < maxNumFrontTokens || endStrgs.size() < maxNumEndTokens)) {
				
				// A front token runs up to and including the first separator found, and separators
				// are tried in their listed order rather than by position. Example: "a/b.c" with
				// separators "./" cuts at '.' first, which gives the front token "a/b." and leaves
				// "c".
				if(maxNumFrontTokens == UserString.UNDEF || frontStrgs.size() < maxNumFrontTokens) {
					found = false;
					for(int i=0; i<separators.length(); i++) {
						if((indx = pStrgTmp.indexOf(separators.charAt(i))) != -1) {
							frontStrgs.add(pStrgTmp.substring(0, indx+1));
							if(indx+1 < pStrgTmp.length()) {
								pStrgTmp = pStrgTmp.substring(indx+1, pStrgTmp.length());
							}
							else {
								pStrgTmp = "";
							}
							found = true;
							break;
						}
					}
					if(!found) {
						frontStrgs.add(pStrgTmp);
						pStrgTmp = "";
					}
				}
				
				// An end token starts at the last occurrence of a separator and keeps that
				// separator. It is added at the head of endStrgs so the end tokens stay in string
				// order; in the example, "c" has no separator and becomes one whole token.
				if(maxNumEndTokens == UserString.UNDEF || endStrgs.size() < maxNumEndTokens) {
					found = false;
					for(int i=0; i<separators.length(); i++) {
						if((indx = pStrgTmp.lastIndexOf(separators.charAt(i))) != -1) {
							endStrgs.addFirst(pStrgTmp.substring(indx, pStrgTmp.length()));
							if(indx > 0) {
								pStrgTmp = pStrgTmp.substring(0, indx);
							}
							else {
								pStrgTmp = "";
							}
							found = true;
							break;
						}
					}
					if(!found) {
						endStrgs.addFirst(pStrgTmp);
						pStrgTmp = "";
					}
				}

			}
			// Any text the limits left unsplit becomes the middle part.
			if(!pStrgTmp.equals("")) {
				middleStrgs.add(pStrgTmp);
			}
		}
		
		String frontContStrg = "";
		String middleContStrg = "";
		String endContStrg = "";
		// The continuation string is placed where the cut will fall: on both sides of a middle
		// part, between the front and end parts, or on the outer side when only one side exists.
		if(getStrgLength(frontStrgs) + getStrgLength(middleStrgs) + getStrgLength(endStrgs) > maxSize) {
			if(middleStrgs.size() > 0) {
				frontContStrg = contStrg;
				endContStrg = contStrg;
			}
			else {
				if(frontStrgs.size() > 0) {
					if(endStrgs.size() > 0) {
						middleContStrg = contStrg;
					}
					else {
						endContStrg = contStrg;
					}
				}
				else {
					if(endStrgs.size() > 0) {
						if(frontStrgs.size() > 0) {
							middleContStrg = contStrg;
						}
						else {
							frontContStrg = contStrg;
						}
					}
				}
			}
		}
		
		// Shorten the longest part until the whole string fits into maxSize
		while(
			frontContStrg.length() + 
			getStrgLength(frontStrgs) + 
			getStrgLength(middleStrgs) + 
			middleContStrg.length() +
			getStrgLength(endStrgs) + 
			endContStrg.length()  > maxSize) {
			
			// Each pass trims the part with the most characters, checking front, then middle, then
			// end when parts tie. When all parts are empty the loop stops, even if the
			// continuation strings alone exceed maxSize.
			int sz = Math.max(getStrgLength(frontStrgs), Math.max(getStrgLength(middleStrgs), getStrgLength(endStrgs)));
			if(sz == 0) {
				break;
			}
			
			if(getStrgLength(frontStrgs) == sz) {
				// The front part first drops whole tokens from its end, then cuts its last
				// remaining token one character at a time from the right.
				if(frontStrgs.size() > 1) {
					frontStrgs.remove(frontStrgs.size()-1);
				}
				else {
					String strg = frontStrgs.getFirst();
					if(strg.length() > 1) {
						strg = strg.substring(0, strg.length()-1);
					}
					else {
						strg = "";
					}
					if(strg.equals("")) {
						frontStrgs.remove(0);
					}
					else {
						frontStrgs.set(0, strg);
					}
				}
				continue;
			}
					
			if(getStrgLength(middleStrgs) == sz) {
				if(middleStrgs.size() > 1) {
					// The middle part shrinks from both sides by parity: an even token count drops
					// the last token and an odd count drops the first. A single token loses its
					// last character when its length is even and its first when odd, so "abcd"
					// becomes "abc", then "bc".
					if(middleStrgs.size() % 2 == 0) {
						middleStrgs.remove(middleStrgs.size()-1);
					}
					else {
						middleStrgs.removeFirst();
					}
				}
				else {
					String strg = middleStrgs.getFirst();
					if(strg.length() > 1) {
						if(strg.length() % 2 == 0) {
							strg = strg.substring(0, strg.length()-1);
						}
						else {
							strg = strg.substring(1, strg.length());
						}
					}
					else {
						strg = "";
					}
					if(strg.equals("")) {
						middleStrgs.removeFirst();
					}
					else {
						middleStrgs.set(0, strg);
					}
				}
				continue;
			}
			
			if(getStrgLength(endStrgs) == sz) {
				// The end part drops whole tokens from its start, then trims its one remaining
				// token from the left, keeping the characters nearest the end of the string.
				if(endStrgs.size() > 1) {
					endStrgs.removeFirst();
				}
				else {
					String strg = endStrgs.getFirst();
					if(strg.length() > 1) {
						strg = strg.substring(1, strg.length());
					}
					else {
						strg = "";
					}
					if(strg.equals("")) {
						endStrgs.removeFirst();
					}
					else {
						endStrgs.set(0, strg);
					}
				}
				continue;
			}
			
		}
		
		return frontContStrg + getStrg(frontStrgs) + getStrg(middleStrgs) + middleContStrg + getStrg(endStrgs) + endContStrg;
	}
	
	private int getStrgLength(List<String> v) {
		int sz = 0;
		for(int i=0; i<v.size(); i++) {
			sz += v.get(i).length();
		}
		return sz;
	}
	
	private String getStrg(List<String> v) {
		String strg = "";
		for(int i=0; i<v.size(); i++) {
			strg += v.get(i);
		}
		return strg;
	}
	
}
