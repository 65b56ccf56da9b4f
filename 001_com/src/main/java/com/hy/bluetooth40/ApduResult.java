package com.hy.bluetooth40;

/**
 * @ClassName ApduResult
 * @description apdu response result wrapper
 */
public class ApduResult
{
	// Response hex string
	private String replay;
	// SW1SW2 hex string
	private String sw;
	private int cmdIndex;

	/**
	 * default constructor
	 */
	public ApduResult()
	{
		// Defaults are an empty reply, sw "-1" meaning no status word, and cmdIndex 0.
		reset();
	}

	/**
	 * initialize APDU result ,with given response data
	 * 
	 * @param dataValue
	 * @param sw1sw2
	 * @param inIndex
	 */
	public ApduResult(String dataValue, String sw1sw2, int inIndex)
	{
		this.replay = dataValue;
		this.sw = sw1sw2;
		this.cmdIndex = inIndex;
	}

	/**
	 * get replay data field
	 * 
	 * @return replay data of response
	 */
	public String getReplay()
	{
		return replay;
	}

	/**
	 * set command index
	 * 
	 * @param cmdIndex
	 */
	public void setCmdIndex(int cmdIndex)
	{
		this.cmdIndex = cmdIndex;
	}

	/**
	 * replace current data of response with replace
	 * 
	 * @param replace
	 *            object from which copy
	 */
	public void copyFrom(ApduResult replace)
	{
		// Copies all three fields; the source is left unchanged.
		this.replay = replace.replay;
		this.sw = replace.sw;
		this.cmdIndex = replace.cmdIndex;
	}

	/**
	 * set replay data field
	 * 
	 * @param value
	 */
	public void setReplay(String value)
	{
		this.replay = value;
	}

	/**
	 * get SW1SW2 hex string
	 * 
	 * @return SW1SW2
	 */
	public String getSw()
	{
		return sw;
	}

	/**
	 * set SW1SW2 hex string value
	 * 
	 * @param sw
	 */
	public void setSw(String sw)
	{
		this.sw = sw;
	}

	/**
	 * get SW1SW2 value hex string
	 * 
	 * @return SW1SW2 value
	 */
	public int getSwValue()
	{
		// sw "-1" marks no response and maps to -1. Any other sw is parsed as hex, e.g. "9000"
		// gives 0x9000 = 36864. A non-hex sw throws NumberFormatException.
		return sw.equals("-1") ? -1 : Integer.parseInt(sw, 16);
	}

	public int getCmdIndex()
	{
		return cmdIndex;
	}

	/**
	 * reset response data to default value
	 */
	public void reset()
	{
		replay = "";
		sw = "-1";
		cmdIndex = 0;
	}

	/**
	 * output the describe string of replay
	 * 
	 * @return replay describe
	 */
	public String describe()
	{
		// An empty reply prints only SW and cmdIndex; e.g. sw "9000" and index 1 give
		// SW:0x9000,cmdIndex:0x01.
		if (getReplay().equalsIgnoreCase(""))
		{
			return String.format("SW:0x%x,cmdIndex:0x%02X", getSwValue(), getCmdIndex());
		}
		else
		{
			return String.format("SW:0x%x,Replay:%s,cmdIndex:0x%02X", getSwValue(), getReplay(), getCmdIndex());
		}
	}
}
