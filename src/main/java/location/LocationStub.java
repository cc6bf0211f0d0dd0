package location;

// Stand-in: valor sin datos que acompana al LocationManager en KioskPolicy.
public final class LocationStub {
}
