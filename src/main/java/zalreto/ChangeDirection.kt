/*
 * Names the two directions in which a value can change.
 */
package zalreto

enum class ChangeDirection
{
    INCREASE,
    DECREASE
}
