/*
 * Shows four switches for text-processing options and keeps them in step with static flags in
 * CommonClass. onCreate wires the switches, then checkCheckBox copies the current flags into them.
 * Each switch click writes its flag at once, and Apply writes the four saved flags again from the
 * switch states before closing. Because clicks already change the shared flags, leaving the screen
 * without Apply still keeps the changes.
 */
package com.zenterex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

public class TextFormattingActivity extends Activity {
	Button btnApply; 

	Switch FilterDot7;
	Switch Wrapping;
	Switch SplitWord;
	Switch CompressSpace;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_formatting);
		
		FilterDot7 = findViewById(R.id.chkFileterDot7);
		Wrapping = findViewById(R.id.chkWrapping);
		SplitWord=findViewById(R.id.chkSplitWord);
		CompressSpace=findViewById(R.id.chkCompressSpace);
		btnApply =findViewById(R.id.btnApply);
		// The listeners are attached before checkCheckBox runs. setChecked does not fire an
		// OnClickListener, so restoring the switch states does not write the flags back.
		FilterDot7.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				filterDot7CheckedChange();
			}
		});
		
		Wrapping.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				wrappingCheckedChange();
				
			}
		});
		
		SplitWord.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				splitWordCheckedChange();
				
			}
		});
		
		CompressSpace.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				compressSpaceCheckedChange();
				
			}
		});

		btnApply.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				btnApply_Click();
				
			}
		});
		checkCheckBox();
	}
	
	private void btnApply_Click()
	{
		this.applyTextSettings();
		
		this.finish();
	}
	
	
	/**
	 * Sets two flags together: the saved compress-space setting and RmvBlnkSpace both follow the
	 * switch.
	 */
	private void compressSpaceCheckedChange()
	{
		if (CompressSpace.isChecked())
		{
			CommonClass.SRAM_Preference_SAVE_CompressSpace = true;
			CommonClass.RmvBlnkSpace = true ;
		}
		else
		{
			CommonClass.SRAM_Preference_SAVE_CompressSpace = false;
			CommonClass.RmvBlnkSpace = false ;
		}
	}
	
	/**
	 * Inverted mapping: a checked SplitWord switch stores SpaceBoundary as false, and an unchecked
	 * one stores true.
	 */
	private void splitWordCheckedChange()
	{
		CommonClass.SRAM_Preference_SAVE_SpaceBoundary=!SplitWord.isChecked();
	}
	
	
	
	/**
	 * Keeps SRAM_Preference_SAVE_Strip_CR_LF and StripCRLF equal to the Wrapping switch.
	 */
	private void wrappingCheckedChange()
	{
		if (Wrapping.isChecked())
		{ 
			CommonClass.SRAM_Preference_SAVE_Strip_CR_LF = true;
			CommonClass.StripCRLF = true;
		}
		else
		{ 
			CommonClass.SRAM_Preference_SAVE_Strip_CR_LF = false;
			CommonClass.StripCRLF = false;
		}
	}
	
	
	private void filterDot7CheckedChange()
	{
		CommonClass.SRAM_Preference_SAVE_StripCapital = FilterDot7.isChecked();
		
	}
	
	
	
	
	
	private void checkCheckBox1()
	{
		if(CommonClass.SRAM_Preference_SAVE_StripCapital)
		{
			FilterDot7.setChecked(true);
		}
		if(CommonClass.SRAM_Preference_SAVE_Strip_CR_LF)
		{
			Wrapping.setChecked(true);
		}
		if(CommonClass.SRAM_Preference_SAVE_CompressSpace)
		{
			CompressSpace.setChecked(true);
		}
		if(CommonClass.SRAM_Preference_SAVE_SpaceBoundary)
		{
			SplitWord.setChecked(true);
		}
	}

	/**
	 * Sets every switch both ways, so a switch left on by the layout is turned off when its flag
	 * is false. SplitWord is checked when SpaceBoundary is false, the inverse of the mapping in
	 * splitWordCheckedChange.
	 */
	private void checkCheckBox()
	{
		if(CommonClass.SRAM_Preference_SAVE_StripCapital)
		{
			FilterDot7.setChecked(true);
		}
		else 
			if(!CommonClass.SRAM_Preference_SAVE_StripCapital)
		{
			FilterDot7.setChecked(false);
		}
	
		if(CommonClass.SRAM_Preference_SAVE_Strip_CR_LF)
		{
			Wrapping.setChecked(true);
		}
		else 
			if(!CommonClass.SRAM_Preference_SAVE_Strip_CR_LF)
		{
			Wrapping.setChecked(false);
		}
		
		if(CommonClass.SRAM_Preference_SAVE_CompressSpace)
		{
			CompressSpace.setChecked(true);
		}
		else 
			if(!CommonClass.SRAM_Preference_SAVE_CompressSpace)
		{
			CompressSpace.setChecked(false);
		}
		
		
		if(!CommonClass.SRAM_Preference_SAVE_SpaceBoundary)
		{
			SplitWord.setChecked(true);
		}
		else 
			if(CommonClass.SRAM_Preference_SAVE_SpaceBoundary)
		{
			SplitWord.setChecked(false);
		}
		
	}

	
	/**
	 * Rewrites only the four SRAM_Preference_SAVE flags. RmvBlnkSpace and StripCRLF keep the
	 * values their click handlers last set. SpaceBoundary again stores the opposite of the
	 * SplitWord switch.
	 */
	private void applyTextSettings()
	{
		if (FilterDot7.isChecked())
		{ 
			CommonClass.SRAM_Preference_SAVE_StripCapital = true;
		}
		else 
			if (!FilterDot7.isChecked()) 
			{
				CommonClass.SRAM_Preference_SAVE_StripCapital = false;
			}
		
		if (Wrapping.isChecked())
		{  
			
			CommonClass.SRAM_Preference_SAVE_Strip_CR_LF = true;
		}
		else 
			if (!Wrapping.isChecked())
			{
				CommonClass.SRAM_Preference_SAVE_Strip_CR_LF = false;	
				
			}
		
		if (CompressSpace.isChecked())
		{ 
			CommonClass.SRAM_Preference_SAVE_CompressSpace = true;
		}
		else 
			if (!CompressSpace.isChecked())
			{
				CommonClass.SRAM_Preference_SAVE_CompressSpace = false;
			}	
		
		if (SplitWord.isChecked())
		{ 
			CommonClass.SRAM_Preference_SAVE_SpaceBoundary = false;
		}
		else 
			if (!SplitWord.isChecked())
			{
				CommonClass.SRAM_Preference_SAVE_SpaceBoundary = true;
			}	
		
		
		
		
	}
	
	
	
}
