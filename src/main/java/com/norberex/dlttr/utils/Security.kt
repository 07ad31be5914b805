/*
 * Loads a bitmap from an app asset and pulls out a text message stored in the low two bits of its
 * pixels' color bytes. getPK chains the steps: getStream builds the asset name from orByte and
 * opens it, array copies the ARGB pixels, convertArray flattens them into red, green and blue
 * bytes, and decode assembles every four bytes into one character. The result is the text between
 * START_MESSAGE_COSTANT and END_MESSAGE_COSTANT, or an empty string when the first three
 * characters do not match the start marker.
 */
package com.norberex.dlttr.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream

object Security {
    var START_MESSAGE_COSTANT = "@!#"
    var END_MESSAGE_COSTANT = "#!@"
    private val binary = intArrayOf(16, 8, 0)
    private val andByte =
            byteArrayOf(
                    0xC0.toByte(),
                    0x30.toByte(),
                    0x0C.toByte(),
                    0x03.toByte()
            )
    private val orByte =
            byteArrayOf(
                    0x44.toByte(),
                    0x45.toByte(),
                    0x4C.toByte(),
                    0x45.toByte(),
                    0x54.toByte(),
                    0x45.toByte(),
                    0x5F.toByte(),
                    0x54.toByte(),
                    0x57.toByte(),
                    0x45.toByte(),
                    0x45.toByte(),
                    0x54.toByte(),
                    0x2E.toByte(),
                    0x70.toByte(),
                    0x6E.toByte(),
                    0x67.toByte()
            )
    /**
     * Paired by index with andByte: shift 6 with mask 0xC0, 4 with 0x30, 2 with 0x0C, 0 with 0x03,
     * so each byte fills the next two-bit slot from the top.
     */
    private val toShift = intArrayOf(6, 4, 2, 0)

    fun getPK(ctx: Context): String {
        val bitmap = BitmapFactory.decodeStream(getStream(ctx))
        return decode(convertArray(array(bitmap.width, bitmap.height, bitmap)))
    }

    // Rebuilds a message hidden two bits per byte, framed by the start and end markers
    fun decode(byteImage: ByteArray): String {
        val byteList: MutableList<Byte> = ArrayList()
        var tmp: Byte = 0
        var resultString: String? = ""
        // Starting at 4 gives 4 % 4 = 0, so the first byte uses shift 6 and mask 0xC0; after four
        // bytes the index is 8 and a character is complete. For example, low bits 01, 00, 00, 01
        // build 0x41.
        var shiftIndex = 4
        val shiftSize = toShift.size
        for (b in byteImage) {
            val i = (b.toInt() shl toShift[shiftIndex % shiftSize]).toByte()
            tmp = (i.toInt() and andByte[shiftIndex % shiftSize].toInt() or tmp.toInt()).toByte()
            shiftIndex++
            if (shiftIndex % shiftSize == 0) {
                byteList.add(tmp)
                val tempString = String(byteArrayOf(byteList[byteList.size - 1]))
                // The end marker is checked before the new character is appended, so one character
                // past the marker is read and then dropped.
                if (resultString!!.endsWith(END_MESSAGE_COSTANT)) {
                    break
                }
                resultString += tempString
                // Once three characters exist, a mismatch with the start marker sets the result to
                // null, which the method turns into an empty string.
                if (resultString.length == START_MESSAGE_COSTANT.length && START_MESSAGE_COSTANT != resultString) {
                    resultString = null
                    break
                }
                tmp = 0
            }
        }
        if (resultString != null)
            // Strips the three-character start marker and the last three characters, which are the
            // end marker when the loop broke on it.
            resultString =
                    resultString.substring(START_MESSAGE_COSTANT.length, resultString.length - END_MESSAGE_COSTANT.length)

        return resultString ?: ""
    }

    private fun array(width: Int, height: Int, source: Bitmap): IntArray {
        val pixels = IntArray(width * height)
        // A stride equal to width packs the rows back to back, so pixel (x, y) lands at index y *
        // width + x.
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        return pixels
    }

    private fun convertArray(intArray: IntArray): ByteArray {
        // Each pixel gives three bytes in red, green, blue order; the alpha byte in bits 24 to 31
        // is not copied.
        val byteArray = ByteArray(intArray.size * 3)
        for (i in intArray.indices) {
            byteArray[i * 3] = (intArray[i] shr 16 and 0xFF).toByte()
            byteArray[i * 3 + 1] = (intArray[i] shr 8 and 0xFF).toByte()
            byteArray[i * 3 + 2] = (intArray[i] and 0xFF).toByte()
        }
        return byteArray
    }

    private fun getStream(ctx: Context): InputStream? {
        var result = ""
        // Each byte is turned into one char by its code, and the chars are joined in order to form
        // the asset file name.
        for (b in orByte) {
            result += b.toChar().toString()
        }
        val asset = ctx.assets?.open(result)
        return asset
    }

}
