package location;

// Valor sin datos que acompana al LocationManager en KioskPolicy.
public final class LocationStub {
}
