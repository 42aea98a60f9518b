package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SerializersTest {
    @Test
    fun `a logo keeps its UUID and bytes as strings through JSON`() {
        val id = UUID.fromString("123e4567-e89b-12d3-a456-426614174000")
        val logo = LogoEntry(id = id, name = "Logo", imageData = byteArrayOf(1, 2, 3, -1))
        val text = Json.encodeToString(LogoEntry.serializer(), logo)
        val obj = Json.parseToJsonElement(text).jsonObject
        assertEquals("123e4567-e89b-12d3-a456-426614174000", obj.getValue("id").jsonPrimitive.content)
        assertEquals("AQID/w==", obj.getValue("imageData").jsonPrimitive.content)
        val back = Json.decodeFromString(LogoEntry.serializer(), text)
        assertEquals(id, back.id)
        assertArrayEquals(logo.imageData, back.imageData)
    }
}
