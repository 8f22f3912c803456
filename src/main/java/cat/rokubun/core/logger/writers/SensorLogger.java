/*
 * Declares an empty public class with no members.
 */
package cat.rokubun.core.logger.writers;

public class SensorLogger  {
}
