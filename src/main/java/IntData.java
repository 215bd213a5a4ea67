/**
 * Groups an int array with a count and a position index.
 */
public class IntData {

	public int[] values;

	public int count;

	public int index;
}
