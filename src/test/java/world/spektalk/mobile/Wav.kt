package world.spektalk.mobile

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A silent 8 kHz mono 16-bit PCM WAV file, the test media here. */
internal object Wav {
    fun bytes(seconds: Int): ByteArray {
        val data = 8000 * 2 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
        }.array()
    }
}
