/*
 * Turns a text expression such as "exclusive(a, b)" into a UbiExpressionRelation. parse splits the
 * text into tokens, and parseExpression reads one keyword at index 0 followed by a parenthesized
 * list of names. Errors are thrown as ExpressionError. Only the first relation is read, so tokens
 * after its closing parenthesis are ignored, and this parser never builds a Compound.
 */
package com.melrorio.android.iotconsole.services.utils

class UbiExpressionInterpreter {
    sealed class ExpressionError(message: String) : Throwable(message) {
        data object InvalidExpression : ExpressionError("Invalid expression")
        data class InvalidSyntax(val error: String) : ExpressionError(error)
    }

    fun parse(expression: String): UbiExpressionRelation {
        val tokens = tokenize(expression)
        return parseTokens(tokens)
    }

    private fun tokenize(expression: String): List<String> {
        val tokens = mutableListOf<String>()
        // Padding parentheses and commas with spaces makes each one its own token, e.g.
        // "inclusive(a,b)" becomes inclusive, (, a, ",", b, ). Only spaces split tokens, so a tab
        // or newline stays inside a token.
        var expr = expression.replace("(", " ( ").replace(")", " ) ").replace(",", " , ")
        tokens.addAll(expr.split(" ").filter { it.isNotBlank() })
        return tokens
    }

    private fun parseTokens(tokens: List<String>): UbiExpressionRelation {
        return parseExpression(tokens, 0)
    }

    private fun parseExpression(tokens: List<String>, index: Int): UbiExpressionRelation {
        if (index >= tokens.size) throw ExpressionError.InvalidExpression

        when (val token = tokens[index]) {
            "inclusive", "platformOnly", "exclusive" -> {
                // parse object list
                if (tokens.getOrNull(index + 1) != "(") throw ExpressionError.InvalidSyntax("Expected '(' after $token")
                val objects = mutableListOf<String>()
                var i = index + 2
                // Commas are skipped rather than required, so "a b" and "a,,b" give the same list
                // as "a, b", and "inclusive()" gives an empty list.
                while (i < tokens.size && tokens[i] != ")") {
                    if (tokens[i] != ",") {
                        objects.add(tokens[i])
                    }
                    i++
                }
                // The loop also stops at the end of the tokens, so this check is what rejects an
                // unclosed list.
                if (i >= tokens.size || tokens[i] != ")") throw ExpressionError.InvalidSyntax("Expected ')' to close $token")

                return when (token) {
                    "inclusive" -> UbiExpressionRelation.Inclusive(objects)
                    "platformOnly" -> UbiExpressionRelation.PlatformOnly(objects)
                    "exclusive" -> UbiExpressionRelation.Exclusive(objects)
                    else -> throw ExpressionError.InvalidSyntax("Unhandled token: $token")
                }
            }

            else -> {
                throw ExpressionError.InvalidSyntax("Unexpected token: $token")
            }
        }
    }
}
