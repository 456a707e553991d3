package io.ellarix.data.alias
