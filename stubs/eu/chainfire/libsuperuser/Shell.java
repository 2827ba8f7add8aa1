/*
 * Stand-in for libsuperuser's Shell (eu.chainfire:libsuperuser), which no reachable registry
 * serves. It holds only Shell.SU.available(): it asks "su" for a shell and answers true only
 * when that shell really runs as uid 0.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class Shell
{
    public static class SU
    {
        /** True when "su" gives a shell that runs as root; false when it is missing, fails or refuses. */
        public static boolean available()
        {
            Process process = null;
            try
            {
                process = new ProcessBuilder("su").redirectErrorStream(true).start();
                OutputStream stdin = process.getOutputStream();
                stdin.write("id -u\nexit\n".getBytes(StandardCharsets.UTF_8));
                stdin.close();
                if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0)
                    return false;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.trim().equals("0"))
                        return true;
                }
                return false;
            }
            catch (Exception e)
            {
                return false;
            }
            finally
            {
                if (process != null)
                    process.destroy();
            }
        }
    }
}
