/*
 * Builds a random ordering of 0 to 18 in permutation when constructed; the score and count fields
 * are only held for callers. isPermutation reports whether all 19 entries differ.
 */
import java.util.Random;

/**
 * This class holds score data and a random permutation
 * of the numbers 0 to 18.
 */
public class PermutationTable {
	
	public String label = "";	
	public byte level = 0;
	public int maxScore = 50000;
	public int bonusScore = 10000;	
	public short[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public byte[] counts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * The distinct negative starting values can never equal a drawn value, so slots not yet filled
	 * never look like duplicates.
	 */
	public byte[] permutation = { -1, -2, -3, -4, -5, 
									 -6, -7, -8, -9,-10, 
									-11,-12,-13,-14,-15, 
									-16,-17,-18,-19 };
	public int index = 0;
	
	public byte seed = 0;
	public byte stepSize = 1;	
	public byte multiplier = 1;
	
	public PermutationTable()
	{
		Random r = new Random(System.currentTimeMillis());
		
		for(int i = 0; i < 19; i++)
		{
			// r.nextInt() % 19 lies in -18..18, so Math.abs gives 0..18; the loop below redraws
			// slot i until it differs from every other slot.
			permutation[i] = (byte)Math.abs(r.nextInt() % 19);
			
			while (isPermutation() == false) {
				permutation[i] = (byte)Math.abs(r.nextInt() % 19);
			}
		}
	}
	
	public boolean isPermutation() {
		for (int i= 0; i < 19; i++)
			for (int k = i+1; k < 19; k++)
				if (this.permutation[i] == this.permutation[k]) {
					return false;
				}
		
		return true;
	}
}
