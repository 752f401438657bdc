/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.sign;

import javax.annotation.ParametersAreNonnullByDefault;
