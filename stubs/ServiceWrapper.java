// Stand-in for the service wrapper that runs the relay as a service (a host program this machine
// lacks). Like the wrapper, it calls Start.main when the service starts and Stop.main when it
// stops, in one JVM: here the service stops on a line "stop" on standard input, or at its end.
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ServiceWrapper {
	public static void main(String[] args) throws Exception {
		com.melrilin.relay.Start.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null && !line.trim().equals("stop")) {
		}
		com.melrilin.relay.Stop.main(args);
	}
}
