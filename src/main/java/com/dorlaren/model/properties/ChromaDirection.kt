/*
 * Maps four directions to fixed Int codes 0 to 3.
 */
package com.dorlaren.model.properties

enum class ChromaDirection(val value: Int) {
    IN(0),
    OUT(1),
    RIGHT_TO_LEFT(2),
    LEFT_TO_RIGHT(3);
}
