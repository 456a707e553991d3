/*
 * Hosts a single fragment and, in onCreate, calls each CloudInjectSDK event method once: two log
 * calls, a trace around a Koin lookup, properties, a user id and an issue. The trace returns the
 * block's greeting, which then flows into setProperties, so a Greeter must already be declared in
 * the default Koin context when the activity is created.
 */
package io.ellarix.example

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import io.ellarix.cloudinject.CloudInjectSDK
import org.koin.mp.KoinPlatformTools

/** Shows one fragment and calls each of the SDK's event methods once. */
class ExampleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on a fresh start; after recreation the FragmentManager
        // restores it itself, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, ExampleFragment()).commitNow()
        }
        CloudInjectSDK.log("example activity created")
        CloudInjectSDK.log("example failure", IllegalStateException("example exception"))
        val greeting = CloudInjectSDK.trace("greeting") {
            KoinPlatformTools.defaultContext().get().get<Greeter>().greet("example")
        }
        CloudInjectSDK.setProperties("greeting" to greeting, "screen" to "main")
        CloudInjectSDK.setUserId("example-user")
        CloudInjectSDK.createIssue("example issue", "raised by the example activity")
    }
}

class ExampleFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { text = "CloudInject example" }
}
