/*
 * Converts WGS84 latitude and longitude in decimal degrees to PUWG 1992 plane coordinates in
 * metres using a truncated Gauss-Krüger series. Each public projection method rebuilds the same
 * ellipsoid constants, eccentricities, meridian-arc coefficients and curvature from scratch. It
 * then sums a power series in the longitude offset from the 19° central meridian: one method
 * returns the northing and the other the easting. The class has no fields, so calls are
 * independent and can happen in any order.
 */
package tileview.demo;

public class LatLonToPUWG {

    /**
     * Returns the northing, which is the scaled meridian arc plus even powers of the longitude
     * offset, shifted by the false northing. Example: on longitude 19° deltaLambda is 0, every
     * term except term1 vanishes, and the result is M × 0.9993 − 5300000.
     */
    public double LatLonToPUWG_northing(double lat, double lon)
    {

        //Przyjmowane lat/lon w stopniach dziesiętnych (WGS84)
        //Współrzędne N/E zwracane w metrach (PUWG1992)

        // Definicja rzutu Gaussa-Krugera
        double FalseNorthing = 0;
        double a = 6378137d; //Promień semiosi elipsoidy
        double f = 0.0033528106647474805d; //Spłaszczenie elipsoidy
        double CentralMeridian = 19d;
        double ScaleFactor = 0.99930d;
        //Definicja operacji transformacji
        double deg_to_rad = Math.PI / 180d;

        //Doprowadzenie współrzędnych lat/lon do radianów
        lat = lat * deg_to_rad;
        lon = lon * deg_to_rad;
        CentralMeridian = CentralMeridian * deg_to_rad;
        // This shift produces the PUWG 1992 northing; at latitude 0 on the central meridian M is
        // 0, so the method returns exactly −5300000.
        FalseNorthing = -5300000d;
        // Obliczam zmienne globalne
        double b = a*(1d-f);
        double essq = CalculateESquared(a,b);
        double e1sq = CalculateE2Squared(a,b);
        // n is the third flattening; only its powers up to n⁵ feed the arc coefficients, which
        // fixes where the series is truncated.
        double n = (a-b)/(a+b);
        //Obliczenia współczynników
        double n2 = n*n;
        double n3 = n*n*n;
        double n4 = n*n*n*n;
        double n5 = n*n*n*n*n;
        // bigA to bigE are the meridian-arc coefficients that sphtmd evaluates; they depend only
        // on the ellipsoid, never on the point.
        double bigA = a*(1d-n+5d*(n2-n3)/4d + 81d*(n4-n5)/64d);
        double bigB = (3*a*(n-n2+7*(n3-n4)/8 + 55*n5/64))/2;
        double bigC = (15*a*(n2-n3+3*(n4-n5)/4))/16;
        double bigD = (35*a*(n3-n4+11*n5/16))/48;
        double bigE = (315*a*(n4-n5))/512;
        //Obliczenia podstawowe
        double deltaLambda = (lon - CentralMeridian);
        double sinphi = Math.sin(lat);
        double cosphi = Math.cos(lat);
        double tanphi = sinphi/cosphi;
        // eta is the second eccentricity squared scaled by cos²φ, used only in the higher-order
        // correction terms.
        double eta = e1sq * (cosphi*cosphi);
        double nu = sphsn(a, essq, lat);

        // M is the meridian arc length in metres from the equator to this latitude.
        double M = sphtmd(bigA, bigB, bigC, bigD, bigE, lat);
        //calculating x,y
        double term1 = (M*ScaleFactor);
        double term2 = (nu*sinphi*cosphi*ScaleFactor)/2;
        double term3 = (nu*sinphi*(cosphi*cosphi*cosphi)*(ScaleFactor)*(5d - (tanphi*tanphi) + 9d*eta + 4d*(eta*eta)))/24;
        double term4 = (nu*sinphi*(cosphi*cosphi*cosphi*cosphi*cosphi)*(ScaleFactor)*(61d - 58d*(tanphi*tanphi) + (tanphi*tanphi*tanphi*tanphi) + 270d*eta - 330d*(tanphi*tanphi)*eta + 445d*(eta*eta) + 324d*(eta*eta*eta) - 680d*(tanphi*tanphi)*(eta*eta) + 88d*(eta*eta*eta*eta) - 600d*(tanphi*tanphi)*(eta*eta*eta) - 192d*(tanphi*tanphi)*(eta*eta*eta*eta)))/720;
        double term5 = (nu*sinphi*(cosphi*cosphi*cosphi*cosphi*cosphi*cosphi*cosphi)*(ScaleFactor)*(1385d - 3111d*(tanphi*tanphi) + 543d*(tanphi*tanphi*tanphi*tanphi) - (tanphi*tanphi*tanphi*tanphi*tanphi*tanphi)))/40320;
        // Only even powers of deltaLambda appear, so points equally far east and west of 19° at
        // one latitude get the same northing.
        double y = FalseNorthing + term1 + (deltaLambda*deltaLambda)*term2 + (deltaLambda*deltaLambda*deltaLambda*deltaLambda)*term3 + (deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda)*term4 + (deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda)*term5;

        // Przypisanie współrzędnych prostokątnych
        return y;
    }

    public double LatLonToPUWG_easting(double lat, double lon)
    {


        //Przyjmowane lat/lon w stopniach dziesiętnych (WGS84)
        //Współrzędne N/E zwracane w metrach (PUWG1992)

        // Definicja rzutu Gaussa-Krugera
        double FalseNorthing = 0;
        // At longitude 19° every series term is multiplied by a zero offset, so the easting is
        // exactly 500000; points west of the meridian fall below it.
        double FalseEasting = 500000d;
        double a = 6378137d; //Promień semiosi elipsoidy
        double f = 0.0033528106647474805d; //Spłaszczenie elipsoidy
        double CentralMeridian = 19d;
        double ScaleFactor = 0.99930d;
        //Definicja operacji transformacji
        double deg_to_rad = Math.PI / 180d;

        //Doprowadzenie współrzędnych lat/lon do radianów
        lat = lat * deg_to_rad;
        lon = lon * deg_to_rad;
        CentralMeridian = CentralMeridian * deg_to_rad;
        FalseNorthing = 0;
        // Obliczam zmienne globalne
        double b = a*(1d-f);
        double essq = CalculateESquared(a,b);
        double e1sq = CalculateE2Squared(a,b);
        double n = (a-b)/(a+b);
        //Obliczenia współczynników
        double n2 = n*n;
        double n3 = n*n*n;
        double n4 = n*n*n*n;
        double n5 = n*n*n*n*n;
        double bigA = a*(1d-n+5d*(n2-n3)/4d + 81d*(n4-n5)/64d);
        double bigB = (3*a*(n-n2+7*(n3-n4)/8 + 55*n5/64))/2;
        double bigC = (15*a*(n2-n3+3*(n4-n5)/4))/16;
        double bigD = (35*a*(n3-n4+11*n5/16))/48;
        double bigE = (315*a*(n4-n5))/512;
        //Obliczenia podstawowe
        double deltaLambda = (lon - CentralMeridian);
        double sinphi = Math.sin(lat);
        double cosphi = Math.cos(lat);
        double tanphi = sinphi/cosphi;
        double eta = e1sq * (cosphi*cosphi);
        double nu = sphsn(a, essq, lat);

        double M = sphtmd(bigA, bigB, bigC, bigD, bigE, lat);
        //calculating x,y

        double term1 = (M*ScaleFactor);
        double term2 = (nu*sinphi*cosphi*ScaleFactor)/2;
        double term3 = (nu*sinphi*(cosphi*cosphi*cosphi)*(ScaleFactor)*(5d - (tanphi*tanphi) + 9d*eta + 4d*(eta*eta)))/24;
        double term4 = (nu*sinphi*(cosphi*cosphi*cosphi*cosphi*cosphi)*(ScaleFactor)*(61d - 58d*(tanphi*tanphi) + (tanphi*tanphi*tanphi*tanphi) + 270d*eta - 330d*(tanphi*tanphi)*eta + 445d*(eta*eta) + 324d*(eta*eta*eta) - 680d*(tanphi*tanphi)*(eta*eta) + 88d*(eta*eta*eta*eta) - 600d*(tanphi*tanphi)*(eta*eta*eta) - 192d*(tanphi*tanphi)*(eta*eta*eta*eta)))/720;
        double term5 = (nu*sinphi*(cosphi*cosphi*cosphi*cosphi*cosphi*cosphi*cosphi)*(ScaleFactor)*(1385d - 3111d*(tanphi*tanphi) + 543d*(tanphi*tanphi*tanphi*tanphi) - (tanphi*tanphi*tanphi*tanphi*tanphi*tanphi)))/40320;
        double y = FalseNorthing + term1 + (deltaLambda*deltaLambda)*term2 + (deltaLambda*deltaLambda*deltaLambda*deltaLambda)*term3 + (deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda)*term4 + (deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda)*term5;

        // Przypisanie współrzędnych prostokątnych
        double x = FalseEasting + 0 + (deltaLambda*(nu*cosphi*ScaleFactor)) + (deltaLambda*deltaLambda*deltaLambda*((nu*cosphi*cosphi*cosphi*ScaleFactor)*(1d - (tanphi*tanphi) + eta)/6)) + (deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*((nu*cosphi*cosphi*cosphi*cosphi*cosphi*ScaleFactor)*(5d - (18d*(tanphi*tanphi)) + (tanphi*tanphi*tanphi*tanphi) + (14d*eta) - (58d*(tanphi*tanphi)*eta) + (13d*(eta*eta)) + (4d*(eta*eta*eta)) - (64d*(tanphi*tanphi)*(eta*eta)) - (24d*(tanphi*tanphi)*(eta*eta*eta)))/120)) + (deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*deltaLambda*((nu*cosphi*cosphi*cosphi*cosphi*cosphi*cosphi*cosphi*ScaleFactor)*(61d - (479d*(tanphi*tanphi)) + (179d*(tanphi*tanphi*tanphi*tanphi)) - (tanphi*tanphi*tanphi*tanphi*tanphi*tanphi))/5040));
        return x;

    }

    /**
     * Prime-vertical radius of curvature a / √(1 − e² sin²φ); es must be the first eccentricity
     * squared and sphi must be in radians, and the value equals a at the equator and grows toward
     * the poles.
     */
    public double sphsn(double a, double es, double sphi)
    {
        double sqrtrocol = 1d - es * Math.sin(sphi) * Math.sin(sphi);
        return a / Math.sqrt(sqrtrocol);
    }

    /**
     * Meridian arc as a series in sines of even multiples of the latitude; at sphi 0 every sine is
     * 0, so the arc is 0.
     */
    public double sphtmd(double ap, double bp, double cp, double dp, double ep, double sphi)
    {
        return ap * sphi - bp * Math.sin(2d * sphi) + cp * Math.sin(4d * sphi)  - dp * Math.sin(6d * sphi) + ep * Math.sin(8d * sphi);
    }

    /**
     * First eccentricity squared, (a² − b²)/a²; it is zero when both axes match.
     */
    public double CalculateESquared(double semiMajAxis, double semiMinAxis)
    {
        return (semiMajAxis * semiMajAxis - semiMinAxis * semiMinAxis) / (semiMajAxis * semiMajAxis);
    }

    /**
     * Second eccentricity squared, with the same numerator divided by b² instead, so it is
     * slightly larger than the first.
     */
    public double CalculateE2Squared(double semiMajAxis, double semiMinAxis)
    {
        return (semiMajAxis * semiMajAxis - semiMinAxis * semiMinAxis) / (semiMinAxis * semiMinAxis);
    }

}
