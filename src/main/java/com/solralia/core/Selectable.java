/*
 * Keeps a list of choices and a selected index that starts at 0 and is not range-checked when set.
 */
package com.solralia.core;

import java.util.ArrayList;

/**
 * Holds a list of choices and the index of the selected one.
 */
public class Selectable<K>
{
	ArrayList<K> choices = new ArrayList<K>();
	int selectedIndex = 0;

	public ArrayList<K> getChoices()
	{
		return choices;
	}

	public void setChoices(ArrayList<K> choices)
	{
		this.choices = choices;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public void setSelectedIndex(int i)
	{
		selectedIndex = i;
	}

	public void addChoice(K choice)
	{
		choices.add(choice);
	}

	public K getSelection()
	{
		try
		{
			// An index outside the list, or any index on an empty list, yields null instead of
			// throwing; for example, index 3 on two choices returns null.
			return choices.get(selectedIndex);
		}
		catch (IndexOutOfBoundsException iobe)
		{
			return null;
		}
	}
	
	public String toString()
	{
		// A null selection, whether out of range or a stored null choice, prints "No Selection".
		Object s = getSelection();
		if(s == null)
		{
			return "No Selection";
		}
		return s.toString();
	}
}
