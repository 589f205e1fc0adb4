package com.solralia.core;

/**
 * This class holds the RUL information that the prog model will push out on to the p data object.
 * If getDescription is implemented and config'd to work with a RULSignal then the description will
 * be set as the POF string on the chart.
 */
public class RULDescriptor
{
	/**
	 * All numbers start as NaN, so an empty descriptor reads as "no value" rather than zero.
	 */
	private double myRUL = Double.NaN;
	public final void setMyRUL(double rul)
	{
	    this.myRUL = rul;
	}
	public final double getMyRUL()
	{
	    return this.myRUL;
	}
	
	private double myUpperBound = Double.NaN;
	public final void setMyUpperBound(double upper)
	{
	    this.myUpperBound = upper;
	}
	public final double getMyUpperBound()
	{
	    return this.myUpperBound;
	}
	
	private double myLowerBound = Double.NaN;
	public final void setMyLowerBound(double lower)
	{
	    this.myLowerBound = lower;
	}
	public final double getMyLowerBound()
	{
	    return this.myLowerBound;
	}
	
	private double myPOF = Double.NaN;
	public final void setMyPOF(double pof)
	{
	    this.myPOF = pof;
	}
	public final double getMyPOF()
	{
	    return this.myPOF;
	}
	
	private java.lang.String myDescription;
	public final void setMyDescription(java.lang.String desc)
	{
	    this.myDescription = desc;
	}
	public final java.lang.String getMyDescription()
	{
	    return this.myDescription;
	}
	
	public RULDescriptor()
	{
	}
	
	/**
	 * Upper comes before lower. Swapping the arguments silently inverts the bounds.
	 */
	public RULDescriptor(double mean, double upper, double lower, double POF, java.lang.String desc)
	{
		this.setMyRUL(mean);
		this.setMyUpperBound(upper);
		this.setMyLowerBound(lower);
		this.setMyPOF(POF);
		this.setMyDescription(desc);
	}

	/**
	 * These overridable getters feed toString, so an override changes the printed text.
	 */
	public double getRUL() {
		return this.getMyRUL();
	}

	public double getUpperBound() {
		return this.getMyUpperBound();
	}

	public double getLowerBound() {
		return this.getMyLowerBound();
	}
	
	public double getPOF() {
		return this.getMyPOF();
	}
	
	public java.lang.String getDescription(){
		return this.getMyDescription();
	}

	/**
	 * RUL 12.5 with description "bearing" prints "12.5, bearing". A null or empty description
	 * prints "12.5", and a default descriptor prints "NaN". The emptiness test reads
	 * getDescription().
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if(UserToolkit.isNullOrEmpty(this.getDescription())){
			sb.append(this.getRUL());
		}
		else{
			sb.append(this.getRUL()).append(", ").append(this.getDescription());
		}
		return sb.toString();
	}
}
