package com.ralvidor.slic;

/**
 * This interface declares a method that Slic Sprites use for calling back
 * information.
 */
public interface ProgramCallback {

	/**
	 * Callback method
	 * 
	 * @param sprite
	 *            The sprite that this callback originated from.
	 * @param program
	 *            The program that executed and caused the callback.
	 * @param prgCounter
	 *            The program counter at which the callback was issued.
	 * @param data
	 *            The data passed.
	 */
	public void slicProgramCallback(Spr sprite, int program, int prgCounter,
			short[] data);
}
