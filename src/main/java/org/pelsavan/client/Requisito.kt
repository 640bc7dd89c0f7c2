package org.pelsavan.client

/** Lo que el rastreo continuo necesita del teléfono; ver [Requisitos]. */
enum class Requisito {
    UBICACION,
    UBICACION_SIEMPRE,
    NOTIFICACIONES,
    GPS_ENCENDIDO,
    BATERIA,
    NO_PAUSAR,
}
