/*
 * Lists the question kinds; isAnswered treats OPEN text specially.
 */
package app.scorecard

enum class QuestionType {
    RANGE,
    BOOLEAN,
    OPEN
}
