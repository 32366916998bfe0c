package dk.garlarex.mobilbillet.remote;

/**
 * Base of the server's plain JSON answers (customer creation, login).
 */
public class GenericResponse {
}
